/*
 * Stand-in for the tide prediction web service, which can't be reached from here. It serves the
 * station list page and tideshow.cgi in the formats that TidePredictor reads: tide heights are
 * computed from approximate harmonic constants, and sun and moon events with commons-suncalc. Its
 * port and paths come from tidal-predictor.properties.
 */
package org.pritador.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeSet;

import org.shredzone.commons.suncalc.MoonPhase;
import org.shredzone.commons.suncalc.MoonTimes;
import org.shredzone.commons.suncalc.SunTimes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TideServiceStandIn {
	
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	
	// Speeds in degrees per hour of the M2, S2, N2, K1 and O1 constituents
	private static final double[] SPEEDS = {28.9841042, 30.0, 28.4397295, 15.0410686, 13.9430356};
	
	// Heights are computed from the hours since 2000-01-01 00:00 UTC
	private static final long EPOCH = 946684800000L;
	
	// Each station holds its latitude, longitude and datum (feet), then the amplitude (feet) and
	// phase (degrees) of each constituent in the order of SPEEDS.
	private static final LinkedHashMap<String, double[]> STATIONS = new LinkedHashMap<String, double[]>();
	static {
		STATIONS.put("Boston, Massachusetts", new double[] {42.355, -71.050, 5.1, 
				4.5, 110, 0.7, 140, 1.0, 85, 0.45, 200, 0.35, 185});
		STATIONS.put("Charleston, South Carolina", new double[] {32.781, -79.925, 3.0, 
				2.6, 15, 0.45, 40, 0.6, 0, 0.33, 110, 0.25, 105});
		STATIONS.put("Charleston, Oregon", new double[] {43.345, -124.322, 3.8, 
				2.6, 230, 0.7, 250, 0.55, 205, 1.3, 240, 0.8, 225});
		STATIONS.put("San Francisco (Golden Gate), California", new double[] {37.807, -122.465, 3.2, 
				1.8, 330, 0.4, 335, 0.4, 310, 1.2, 105, 0.75, 90});
		STATIONS.put("Seattle, Washington", new double[] {47.603, -122.339, 6.7, 
				3.5, 5, 0.85, 35, 0.7, 340, 2.4, 260, 1.5, 235});
	}
	
	private static final MoonPhase.Phase[] PHASES = {MoonPhase.Phase.NEW_MOON, 
		MoonPhase.Phase.FIRST_QUARTER, MoonPhase.Phase.FULL_MOON, MoonPhase.Phase.LAST_QUARTER};
	private static final String[] PHASE_NAMES = {"New Moon", "First Quarter", "Full Moon", "Last Quarter"};
	
	/**
	 * Starts the stand-in on the host, port and paths named in tidal-predictor.properties.
	 * @return the running server, for the caller to stop
	 * @throws IOException if the properties can't be read or the port can't be bound
	 */
	public static HttpServer start() throws IOException {
		Properties props = new Properties();
		props.load(TideServiceStandIn.class.getResourceAsStream(
				"/org/pritador/model/tidal/tidal-predictor.properties"));
		URL listUrl = new URL(props.getProperty("tideLocationUrlString"));
		URL tideshowUrl = new URL(props.getProperty("baseUrlTidePredictorString"));
		HttpServer server = 
			HttpServer.create(new InetSocketAddress(listUrl.getHost(), listUrl.getPort()), 0);
		server.createContext(listUrl.getPath(), exchange -> reply(exchange, stationList()));
		server.createContext(tideshowUrl.getPath(), 
				exchange -> reply(exchange, tideshow(exchange.getRequestURI().getRawQuery())));
		server.start();
		return server;
	}
	
	public static void main(String[] args) throws Exception {
		HttpServer server = start();
		System.out.println("Tide service stand-in listening on " + server.getAddress() + 
				", stop it with Ctrl-C");
		Thread.currentThread().join();
	}
	
	private static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
	
	private static String stationList() {
		StringBuilder page = new StringBuilder("<html><body>\n");
		for (String name : STATIONS.keySet()) {
			page.append("<a href=\"tideshow.cgi?site=")
				.append(URLEncoder.encode(name, StandardCharsets.UTF_8))
				.append("&units=f\">").append(name).append("</a><br>\n");
		}
		return page.append("</body></html>\n").toString();
	}
	
	/**
	 * Answers a tideshow.cgi query, whose parameters are separated by ';'. With type=mrare it lists
	 * a height every interval, otherwise the sun and moon events, from the start time (UTC) for glen
	 * days. An unknown site gets no lines.
	 */
	private static String tideshow(String query) {
		HashMap<String, String> params = new HashMap<String, String>();
		for (String param : query.split(";")) {
			String[] nameAndValue = param.split("=", 2);
			if (nameAndValue.length == 2) {
				params.put(nameAndValue[0], URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
			}
		}
		double[] station = STATIONS.get(params.get("site"));
		if (station == null) {
			return "";
		}
		Calendar start = Calendar.getInstance(UTC);
		start.clear();
		start.set(Integer.parseInt(params.get("year")), Integer.parseInt(params.get("month")) - 1, 
				Integer.parseInt(params.get("day")), Integer.parseInt(params.get("hour")), 
				Integer.parseInt(params.get("min")));
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.DAY_OF_MONTH, Integer.parseInt(params.get("glen")));
		
		StringBuilder answer = new StringBuilder();
		if ("mrare".equals(params.get("type"))) {
			String[] interval = params.get("interval").split(":");
			int minutes = Integer.parseInt(interval[0]) * 60 + Integer.parseInt(interval[1]);
			for (Calendar at = start; at.before(end); at.add(Calendar.MINUTE, minutes)) {
				answer.append(format(at.getTime()))
					.append(String.format(Locale.ROOT, " %.3f\n", height(station, at.getTime())));
			}
			return answer.toString();
		}
		
		// Lines sort by time as text, and an event found by two overlapping windows is kept once.
		TreeSet<String> events = new TreeSet<String>();
		// Each window of a day holds at most one rise and one set of the sun and of the moon, and
		// every event lies within six hours after the start of some window.
		for (Calendar at = (Calendar) start.clone(); at.before(end); at.add(Calendar.HOUR_OF_DAY, 6)) {
			SunTimes sun = SunTimes.compute().on(at).utc().at(station[0], station[1]).oneDay().execute();
			addEvent(events, sun.getRise(), "Sunrise", end);
			addEvent(events, sun.getSet(), "Sunset", end);
			MoonTimes moon = MoonTimes.compute().on(at).utc().at(station[0], station[1]).oneDay().execute();
			addEvent(events, moon.getRise(), "Moonrise", end);
			addEvent(events, moon.getSet(), "Moonset", end);
		}
		for (int phase = 0; phase < PHASES.length; phase++) {
			Calendar from = (Calendar) start.clone();
			ZonedDateTime time = MoonPhase.compute().phase(PHASES[phase]).on(from).utc().execute().getTime();
			while (addEvent(events, time, PHASE_NAMES[phase], end)) {
				from.setTime(Date.from(time.toInstant()));
				from.add(Calendar.DAY_OF_MONTH, 1);
				time = MoonPhase.compute().phase(PHASES[phase]).on(from).utc().execute().getTime();
			}
		}
		for (String event : events) {
			answer.append(event).append('\n');
		}
		return answer.toString();
	}
	
	/**
	 * Adds the event line when the event happens before the end.
	 * @return whether the event was added
	 */
	private static boolean addEvent(TreeSet<String> events, ZonedDateTime time, String name, Calendar end) {
		if (time == null || !Date.from(time.toInstant()).before(end.getTime())) {
			return false;
		}
		events.add(format(Date.from(time.toInstant())) + " " + name);
		return true;
	}
	
	// The height in feet: the datum plus the sum of each constituent's cosine.
	private static double height(double[] station, Date at) {
		double hours = (at.getTime() - EPOCH) / 3600000.0;
		double height = station[2];
		for (int constituent = 0; constituent < SPEEDS.length; constituent++) {
			height += station[3 + 2 * constituent] * 
				Math.cos(Math.toRadians(SPEEDS[constituent] * hours - station[4 + 2 * constituent]));
		}
		return height;
	}
	
	private static String format(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm 'UTC'", Locale.ROOT);
		formatter.setTimeZone(UTC);
		return formatter.format(date);
	}
}
