package org.pritador.model.tidal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pritador.stubs.TideServiceStandIn;

import com.sun.net.httpserver.HttpServer;

class TidePredictorTest {
	
	/**
	 * Reassigned when looksUpStationsByNameFragment restarts the service, so stopService always
	 * stops the server that is currently running.
	 */
	private static HttpServer service;
	
	private static final Date START = utc("2026-12-17 00:00");
	private static final Date END = utc("2026-12-18 00:00");
	
	@BeforeAll
	static void startService() throws Exception {
		service = TideServiceStandIn.start();
	}
	
	@AfterAll
	static void stopService() {
		service.stop(0);
	}
	
	/**
	 * Parsing in UTC keeps the test dates independent of the default time zone; ParseException is
	 * rethrown unchecked so the helper can initialise static fields.
	 */
	private static Date utc(String dateTime) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(dateTime);
		}
		catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	@Test
	void looksUpStationsByNameFragment() throws Exception {
		TidePredictor predictor = new TidePredictor();
		assertEquals(Set.of("Charleston, South Carolina", "Charleston, Oregon"), 
				predictor.getLikeTideLocationsFromService("Charleston").keySet());
		assertEquals(Set.of("Boston, Massachusetts"), 
				predictor.getLikeTideLocationsFromService("Boston").keySet());
		assertTrue(predictor.getLikeTideLocationsFromService("Atlantis").isEmpty());
		assertEquals(Set.of("San Francisco (Golden Gate), California"), 
				predictor.getLikeTideLocationsFromService("San Francisco (Golden Gate)").keySet());
		// The station list can't be read
		service.stop(0);
		// The finally block restarts the service even if the assertion fails, so later tests can
		// still reach it.
		try {
			assertTrue(predictor.getLikeTideLocationsFromService("Boston").isEmpty());
		}
		finally {
			service = TideServiceStandIn.start();
		}
	}
	
	@Test
	void setsTheLocationOnlyForAUniqueMatch() throws Exception {
		TidePredictor predictor = new TidePredictor();
		predictor.setTideLocation("Seattle");
		assertEquals("Seattle, Washington", predictor.getTideLocation());
		// The fragment is the name form-encoded: the comma becomes %2C and the space becomes +.
		assertEquals("Seattle%2C+Washington", predictor.getTideLocationUrlFragment());
		// No match ("Atlantis") and two matches ("Charleston") are both rejected, and so is the
		// empty fragment.
		for (String fragment : new String[] {"Atlantis", "Charleston", ""}) {
			assertThrows(IllegalArgumentException.class, () -> predictor.setTideLocation(fragment));
		}
	}
	
	@Test
	void fillsTheTideDataAcrossTheDateRange() throws Exception {
		TidePredictor predictor = new TidePredictor("Boston", START, END);
		TreeMap<Date, Double> data = predictor.getTideData();
		// The loaded data may extend past the range at either end, but it must cover the whole
		// range.
		assertFalse(data.firstKey().after(START));
		assertFalse(data.lastKey().before(END));
		// 24 hours at the default 30-minute spacing gives 48 points, with the end time excluded.
		assertEquals(48, predictor.getTideDataPointsOverDateRange(START, END).size());
		assertEquals(Collections.min(data.values()), predictor.getMinTide());
		assertEquals(Collections.max(data.values()), predictor.getMaxTide());
		assertTrue(predictor.getMaxTide() - predictor.getMinTide() > 1);
		assertThrows(IllegalArgumentException.class, () -> predictor.setStartAndEndDateTimes(END, START));
		// A range ending later in its day than it starts
		TidePredictor laterInTheDay = 
			new TidePredictor("Boston", utc("2026-12-17 02:00"), utc("2026-12-18 20:00"));
		// 02:00 on the 17th to 20:00 on the 18th is 42 hours, which gives 84 half-hour points.
		assertEquals(84, laterInTheDay.getTideDataPointsOverDateRange(utc("2026-12-17 02:00"), utc("2026-12-18 20:00")).size());
	}
	
	@Test
	void givesPointsAtTheChosenResolution() throws Exception {
		TidePredictor predictor = new TidePredictor("Boston", START, END, 15);
		// At 15-minute spacing, 00:00 to 01:00 yields four keys, because 01:00 itself is excluded.
		assertEquals(List.of(START, utc("2026-12-17 00:15"), utc("2026-12-17 00:30"), utc("2026-12-17 00:45")), 
				List.copyOf(predictor.getTideDataPointsOverDateRange(START, utc("2026-12-17 01:00")).keySet()));
	}
	
	@Test
	void fillsTheRangeWhateverTheDefaultTimeZone() throws Exception {
		TimeZone defaultZone = TimeZone.getDefault();
		// 13:00 UTC is 08:00 on the 17th in New York but 03:00 on the 18th in Kiritimati (UTC+14),
		// so the local dates differ from the UTC ones.
		for (String zone : new String[] {"America/New_York", "Pacific/Kiritimati"}) {
			TimeZone.setDefault(TimeZone.getTimeZone(zone));
			try {
				TidePredictor predictor = 
					new TidePredictor("Boston", utc("2026-12-17 13:00"), utc("2026-12-18 03:00"));
				SortedMap<Date, Double> data = 
					predictor.getTideDataPointsOverDateRange(utc("2026-12-17 13:00"), utc("2026-12-18 03:00"));
				// 13:00 to 03:00 is 14 hours, which gives 28 half-hour points.
				assertEquals(28, data.size(), zone);
			}
			finally {
				// Restoring the default zone keeps the change from leaking into other tests.
				TimeZone.setDefault(defaultZone);
			}
		}
	}
	
	@Test
	void keepsTheEventsAndCoverageOfEachRange() throws Exception {
		Date laterStart = utc("2026-12-28 00:00");
		Date laterEnd = utc("2026-12-29 00:00");
		TidePredictor predictor = new TidePredictor("Boston", START, END);
		// Loading a second range must keep the coverage of the first.
		predictor.setStartAndEndDateTimes(laterStart, laterEnd);
		assertTrue(predictor.getTideEventsOverDateRange(laterStart, laterEnd).containsValue("Sunrise"));
		assertTrue(predictor.isDateRangeCovered(START, END));
		assertTrue(predictor.isDateRangeCovered(laterStart, laterEnd));
		// A range that spans the gap between the two loaded ranges is not covered.
		assertFalse(predictor.isDateRangeCovered(START, laterEnd));
		// This range overlaps the first, so together they cover 16 Dec 12:00 through END.
		predictor.setStartAndEndDateTimes(utc("2026-12-16 12:00"), utc("2026-12-17 12:00"));
		assertTrue(predictor.isDateRangeCovered(utc("2026-12-16 12:00"), END));
	}
	
	@Test
	void anotherLocationClearsTheFirstOnesData() throws Exception {
		TidePredictor predictor = new TidePredictor("Boston", START, END);
		predictor.setTideLocation("Seattle");
		// Changing the location discards the data, events and extremes of the previous one.
		assertTrue(predictor.getTideData().isEmpty());
		assertTrue(predictor.getTideEvents().isEmpty());
		assertNull(predictor.getMaxTide());
		assertFalse(predictor.isDateRangeCovered(START, END));
	}
	
	@Test
	void readsASubRangeOfTheData() throws Exception {
		TidePredictor predictor = new TidePredictor("Boston", START, END);
		SortedMap<Date, Double> subRange = 
			predictor.getTideDataPointsOverDateRange(utc("2026-12-17 06:00"), utc("2026-12-17 09:00"));
		// 06:00 to 09:00 at 30-minute spacing gives six points, ending at 08:30.
		assertEquals(6, subRange.size());
		assertEquals(utc("2026-12-17 06:00"), subRange.firstKey());
		assertEquals(utc("2026-12-17 08:30"), subRange.lastKey());
		// A start time before the loaded data is rejected.
		assertThrows(IllegalArgumentException.class, 
				() -> predictor.getTideDataPointsOverDateRange(utc("2026-12-16 23:00"), END));
	}
	
	@Test
	void eventsOverTheRangeIncludeSunriseAndSunset() throws Exception {
		TidePredictor predictor = new TidePredictor("Boston", START, END);
		SortedMap<Date, String> events = predictor.getTideEventsOverDateRange(START, END);
		assertTrue(events.containsValue("Sunrise"));
		assertTrue(events.containsValue("Sunset"));
	}
}
