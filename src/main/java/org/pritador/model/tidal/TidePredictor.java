package org.pritador.model.tidal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Predicts the tide for locations known to the tide prediction service. 
 * First instantiate a predictor and then set the location (using a 
 * sub-string that must match exactly one location), set the date range to 
 * predict over, and then you can get the tide data for that location over the
 * specified date range.
 */
public class TidePredictor {
	
	private String tideLocation = null;
	private String tideLocationUrlFragment = null;
	private Date startDateTime = null;
	private Date endDateTime = null;
	private TimeZone timezone = TimeZone.getDefault();
	private int numberOfMinutesBetweenDataPoints = 30; // Default is 30 minute intervals
	// These two strings will be set from the properties file. This will contain 
	// the URL to get the list of available locations
	private String tideLocationListUrlString = null; 
	// This will be the base URL of the tide predictor.
	private String baseUrlTidePredictorString = null;
	
	// A data structure to hold the tide data
	private TreeMap<Date, Double> tideData = new TreeMap<Date,Double>();
	private Double maxTide = -Double.MAX_VALUE;
	private Double minTide = Double.MAX_VALUE;
	
	// A data structure to hold special tide events like sunrise / moonset, etc
	private TreeMap<Date, String> tideEvents = new TreeMap<Date,String>();
	
	// A sorted map to keep track of what start and date range is covered in the 
	// data maps
	private TreeMap<Date,String> coverageMap = new TreeMap<Date,String>();
	
	// Indicates whether the predictor is busy retrieving data.
	private boolean busyRetrievingData = false;
	
	// Logger for this class
	private static final Logger logger = LoggerFactory.getLogger(TidePredictor.class);
	
	/**
	 * Constructor to create the base predictor. It initializes the location list 
	 *  string and the base URL string from the properties file.
	 */
	public TidePredictor() {
		logger.debug("Base TidePredictor constructor called");
		
		// Set the default date range to be 24 hours from now. You can always change 
		// these values by using the set methods.
		Calendar aBriefMomentInTime = Calendar.getInstance();
		// No data is fetched for this default range until dates are set through
		// setStartAndEndDateTimes.
		startDateTime = aBriefMomentInTime.getTime();
		logger.debug("Default start time is " + startDateTime);
		aBriefMomentInTime.add(Calendar.HOUR, 24);
		endDateTime = aBriefMomentInTime.getTime();
		logger.debug("Default end time is " + endDateTime);
		
		// Try and get the input stream reference to the properties file that has 
		// the connection strings for tide data access.
		InputStream propStream = 
			getClass().getResourceAsStream("/org/pritador/model/tidal/tidal-predictor.properties");
		logger.debug("Tried to get input stream from props file, how did I do? propStream=" + 
				propStream);
		
		// Try and get the properties from the input stream
		Properties tidePredictorProps = new Properties();
		// A missing resource gives a null stream, which load rejects. Any failure is only logged,
		// and both URL strings then stay null.
		try {
			tidePredictorProps.load(propStream);
			propStream.close();
		}
		catch (Throwable t) {
			logger.error("Throwable caught trying to read properties: " + t.getMessage());
		}
		logger.debug("Done trying to load properties");
		
		// Set the locationListUrlString to the value in the properties file
		tideLocationListUrlString = tidePredictorProps.getProperty("tideLocationUrlString");
		logger.debug("Tide location URL string read from properties is " + tideLocationListUrlString);
		
		baseUrlTidePredictorString = tidePredictorProps.getProperty("baseUrlTidePredictorString");
		logger.debug("Base Url = " + baseUrlTidePredictorString);
	}
	
	/**
	 * Constructor that lets caller specify the time resolution in between tide prediction points.
	 * @param numberOfMinutesBetweenTideDataPoints the number of minutes between tide prediction points
	 */
	public TidePredictor(int numberOfMinutesBetweenTideDataPoints) {
		// Invoke the default constructor to do some initialization
		this();
		// Now set the time resolution
		this.numberOfMinutesBetweenDataPoints = numberOfMinutesBetweenTideDataPoints;
	}
	
	/**
	 * Creates a new instance of a tide predictor, using the location name fragment and 
	 * dates specified. If there is more than location that could be returned for 
	 * the location name specified, or no location was found, then an IllegalArgumentException 
	 * is thrown.
	 * @param locationName the name of the location to do a string match on
	 * @param startDateTime the date and time to start the prediction at
	 * @param endDateTime the date and time to end the prediction at
	 * @throws IllegalArgumentException thrown when there is no tide location matched the 
	 * passed in name string or if the location name specified is not unique enough.
	 * @throws IOException declared by the location lookup
	 */
	public TidePredictor(String locationName, Date startDateTime, Date endDateTime) 
			throws IllegalArgumentException, IOException {
		// Invoke the default constructor to do some initialization
		this();
		// Then set the tide location
		this.setTideLocation(locationName);
		// If that succeeds and the start and end datetime objects are not null, then 
		// we can set these too
		if (startDateTime != null && endDateTime != null) {
			// The location is set first because setting the dates fetches data for that location.
			this.setStartAndEndDateTimes(startDateTime, endDateTime);
		}
	}
	
	/**
	 * Creates a new instance of a tide predictor, using the location name 
	 * fragment, dates, and time resolution specified. If there is more than 
	 * location that could be returned for the location name specified,
	 * or no location was found, then an 
	 * IllegalArgumentException is thrown.
	 * @param locationName the name of the location to do a string match on
	 * @param startDateTime the date and time to start the prediction at
	 * @param endDateTime the date and time to end the prediction at
	 * @param numberOfMinutesBetweenDataPoints the number of minutes between tide prediction points
	 * @throws IllegalArgumentException thrown when there is no tide location matched the 
	 * passed in name string or if the location name specified is not unique enough.
	 * @throws IOException declared by the location lookup
	 */
	public TidePredictor(String locationName, Date startDateTime, Date endDateTime, 
			int numberOfMinutesBetweenDataPoints) 
			throws IllegalArgumentException, IOException {
		// Invoke the default constructor to do some initialization
		this();
		// Now set the tide location
		this.setTideLocation(locationName);
		// Now set the time resolution
		this.numberOfMinutesBetweenDataPoints = numberOfMinutesBetweenDataPoints;
		// If that succeeds and the start and end datetime objects are not null, then 
		// we can set these too
		if (startDateTime != null && endDateTime != null) {
			// The resolution is set before the dates so the fetch triggered below uses it.
			this.setStartAndEndDateTimes(startDateTime, endDateTime);
		}
	}
	
	/**
	 * Returns the end date time object for the prediction.
	 * @return the date and time indicating the end of the desired prediction range
	 */
	public Date getEndDateTime() {
		return this.endDateTime;
	}
	
	/**
	 * Returns the start date time object for the prediction.
	 * @return the date and time indicating the beginning of the desired prediction range
	 */
	public Date getStartDateTime() {
		return this.startDateTime;
	}
	
	/**
	 * Sets the start and end date times and then populates the tide data object with 
	 * corresponding tide prediction information.
	 * @param startDateTime the date and time of the beginning of the desired prediction
	 * @param endDateTime the date and time of the end of the desired prediction
	 * @throws IllegalArgumentException if one or both of the dates passed in are null 
	 * or if the start date is after the end date
	 */
	public void setStartAndEndDateTimes(Date startDateTime, Date endDateTime) 
			throws IllegalArgumentException {
		if (startDateTime != null && endDateTime != null) {
			// after is strict, so equal start and end dates are accepted.
			if (startDateTime.after(endDateTime)) {
				throw new IllegalArgumentException("The specified start date must be before the specified end date");
			}
			this.startDateTime = startDateTime;
			this.endDateTime = endDateTime;
			// The fetch runs immediately and needs a location. Without one, it throws
			// IllegalArgumentException after the new dates are already stored.
			this.populateTideData();
		}
		else {
			throw new IllegalArgumentException("Start and end dates must be specified");
		}
	}
	
	/**
	 * Gets the current timezone. The default timezone is the default timezone of the machine 
	 * on which this class is instantiated.
	 * @return a <code>TimeZone</code> representing the current timezone
	 */
	public TimeZone getTimezone() {
		return this.timezone;
	}
	
	/**
	 * Sets the current timezone. The default timezone is the default timezone of the machine 
	 * on which this class is instantiated.
	 * @param timezone a <code>TimeZone</code> to use as the timezone
	 */
	public void setTimezone(TimeZone timezone) {
		this.timezone = timezone;
	}
	
	/**
	 * Returns the tide prediction location string that is used to query the service. Returns null 
	 * if it has not yet been set.
	 * @return the tide prediction location string
	 */
	public String getTideLocation() {
		return this.tideLocation;
	}
	
	/**
	 * Sets the locations string used to query for the location, however, this 
	 * may return multiple locations and is not necessarily an exact match. 
	 * If it does return multiple 
	 * locations then an IllegalArgumentException is thrown. If it is set then 
	 * not returning any location, then an IllegalArgumentException is also 
	 * thrown.
	 * @param tideLocation the tide location to set. Must be unique enough to return 
	 * only one tide location or an IllegalArgumentException is thrown.
	 * @throws IllegalArgumentException if more or less than one location is returned 
	 * from querying for tide location information.
	 * @throws IOException declared by the location lookup
	 */
	public void setTideLocation(String tideLocation) 
			throws IllegalArgumentException, IOException {
		// Only set the location and do the following processing if the request is 
		// not for the same location that has already been set previously.
		if (this.tideLocation == null || 
			!this.tideLocation.equals(tideLocation)) {
			// The stored name is the full matched name, so passing the same substring again does
			// not hit the no-op and repeats the lookup. The reset runs before the lookup, so a
			// failed lookup leaves no location and empty data.
			this.resetTidePredictor();
			// An empty string is rejected with the same exception as null.
			if (tideLocation != null && !tideLocation.equals("")) {
				HashMap<String, String> locations = 
					this.getLikeTideLocationsFromService(tideLocation);
				if (locations != null && locations.size() != 0) {
					if (locations.size() > 1) {
						throw new IllegalArgumentException("More than one location was found with that name, please be more specific");
					}
					// If the locations list has just one, then set the location for real
					this.tideLocation = locations.keySet().iterator().next();
					this.tideLocationUrlFragment = locations.get(this.tideLocation);
				}
				else {
					throw new IllegalArgumentException("No matching location was found for '" + 
							tideLocation + "'");
				}
			}
			else {
				throw new IllegalArgumentException("Incoming tideLocation cannot be null");
			}
		}
	}
	
	/**
	 * Gets the tideLocationUrlFragment property.
	 * @return the Tide Location URL fragment string
	 */
	public String getTideLocationUrlFragment() {
		return this.tideLocationUrlFragment;
	}
	
	/**
	 * Gets the numberOfMinutesBetweenDataPoints property.
	 * @return the number Of Minutes Between two adjacent tide values
	 */
	public int getNumberOfMinutesBetweenDataPoints() {
		return this.numberOfMinutesBetweenDataPoints;
	}
	
	/**
	 * Gets the busyRetrievingData property.
	 * @return whether the object is busy retrieving tide data from the server
	 */
	public boolean isBusyRetrievingData() {
		return this.busyRetrievingData;
	}
	
	/**
	 * Gets the max tide.
	 * @return the maximum tide over all data read, or null if no data was read
	 */
	public Double getMaxTide() {
		// -Double.MAX_VALUE is the starting value set on construction and reset, and it means no
		// point has been read.
		if (this.maxTide.equals(-Double.MAX_VALUE)) {
			return null;
		}
		return this.maxTide;
	}
	
	/**
	 * Gets the min tide.
	 * @return the minimum tide over all data read, or null if no data was read
	 */
	public Double getMinTide() {
		if (this.minTide.equals(Double.MAX_VALUE)) {
			return null;
		}
		return this.minTide;
	}
	
	/**
	 * Gets the tideData property.
	 * @return a sorted map of Date objects and their corresponding tide data
	 */
	public TreeMap<Date, Double> getTideData() {
		// Returns the live map rather than a copy, and it is replaced whenever the location
		// changes.
		return this.tideData;
	}
	
	/**
	 * Gets the portion of tideData that spans the dates specified.
	 * @param startDate date to start reading tide data at
	 * @param endDate date to end reading tide data at
	 * @return a sorted map of Date objects and their corresponding tide data
	 * @throws IllegalArgumentException if the dates are outside of the range set on the predictor
	 */
	public SortedMap<Date, Double> getTideDataPointsOverDateRange(Date startDate, Date endDate) 
			throws IllegalArgumentException {
		// The sub-range must lie inside the predictor's range, and boundaries equal to that range
		// are allowed.
		if (this.startDateTime.after(startDate) ||
			this.endDateTime.before(endDate)) {
			throw new IllegalArgumentException(
					"The sub range you specified is outside of the range set on the TidePredictor.");
		}
		// subMap includes startDate, excludes endDate and returns a view backed by tideData. A
		// start after the end makes subMap throw IllegalArgumentException.
		return this.tideData.subMap(startDate, endDate);
	}
	
	/**
	 * Gets the tideEvents property.
	 * @return a sorted map of Date objects and their corresponding event strings
	 */
	public TreeMap<Date, String> getTideEvents() {
		return this.tideEvents;
	}
	
	/**
	 * Gets the portion of tideEvents that spans the dates specified.
	 * @param startDate date to start reading tide events at
	 * @param endDate date to end reading tide events at
	 * @return a sorted map of Date objects and their corresponding event strings
	 * @throws IllegalArgumentException if the dates are outside of the range set on the predictor
	 */
	public SortedMap<Date, String> getTideEventsOverDateRange(Date startDate, Date endDate) 
			throws IllegalArgumentException {
		if (this.startDateTime.after(startDate) ||
			this.endDateTime.before(endDate)) {
			throw new IllegalArgumentException(
					"The sub range you specified is outside of the range set on the TidePredictor.");
		}
		return this.tideEvents.subMap(startDate, endDate);
	}
	
	/**
	 * Returns a hashmap of the tide locations able to query for that have 
	 * location name strings that match the string passed in, along with the 
	 * URL fragment string that corresponds to the location name. The URL 
	 * fragment is what must be included in the URL when making tide prediction 
	 * queries.
	 * @param likeString the string to do a like match to for the tide location name
	 * @return an hash map containing location name - URL fragment as key - value 
	 * pairs in the hash map
	 */
	public HashMap<String,String> getLikeTideLocationsFromService(String likeString) {
		logger.debug("Will look for similar locations at: " + tideLocationListUrlString);
		HashMap<String, String> tideLocationsAndUrlFragments = new HashMap<String, String>();

		URL tideLocationListUrl = null;
		try {
			logger.debug("Going to try and find the similar locations from the URL " + 
					tideLocationListUrlString);
			tideLocationListUrl = new URL(tideLocationListUrlString);
		} catch (MalformedURLException ex) {
			logger.error("MalformedURLException " + ex.getMessage());
			return tideLocationsAndUrlFragments;
		}

		// Set up a buffered reader to the URL to get at the content
		BufferedReader in = null;
		try {
			in = new BufferedReader(
					new InputStreamReader(tideLocationListUrl.openStream()));
		} catch (IOException e) {
			logger.error("IOException trying to read location list from URL: " + e.getMessage());
			return tideLocationsAndUrlFragments;
		}

		// Create a regex pattern that will run over the content, looking for 
		// Key/Value pairs to populate the location map with. This is made by 
		// popping the incoming likeString parameter in between the greedy 
		// wildcards.
		Pattern pattern = Pattern.compile(".*<a href=\"tideshow.cgi\\?site=(\\S+)\\&units=f\">(.*" + Pattern.quote(likeString) + ".*)</a>.*");

		// Read all the content in the URL, trying to do pattern matching and 
		// setting key/value pairs in the location hash map.
		String inputLine = null;
		try {
			while ((inputLine = in.readLine()) != null) {
				Matcher m = pattern.matcher(inputLine);
				if (m.matches()) {
					// A name listed twice keeps the fragment from its last line. setTideLocation
					// uses the map size to require exactly one match.
					tideLocationsAndUrlFragments.put(m.group(2), m.group(1));
				}
			}
			in.close();
		} catch (IOException e) {
			logger.error("IOException caught reading from the location list URL: " + e.getMessage());
		}

		return tideLocationsAndUrlFragments;
	}
	
	/**
	 * Resets all the member properties to null or empty. The default initialization method 
	 * that sets the start and end date ranges is not called. This is called when the 
	 * location of a predictor is changed after it has already been set.
	 */
	private void resetTidePredictor() {
		this.tideLocation = null;
		this.tideLocationUrlFragment = null;
		this.busyRetrievingData = false;
		this.maxTide = -Double.MAX_VALUE;
		this.minTide = Double.MAX_VALUE;
		// New map objects replace the old ones, so views or maps handed out earlier keep the old
		// data. The date range, resolution and timezone are left as they are.
		this.tideData = new TreeMap<Date,Double>();
		this.tideEvents = new TreeMap<Date,String>();
		this.coverageMap = new TreeMap<Date,String>();
	}
	
	private void populateTideData() {
		// Location and dates must be set first. setStartAndEndDateTimes stores the dates before
		// this check, so they stay changed when it throws.
		if (this.tideLocation == null || this.tideLocation.equals("") ||
			this.startDateTime == null || 
			this.endDateTime == null ||
			this.tideLocationUrlFragment == null ||
			this.tideLocationUrlFragment.equals("")) {
			throw new IllegalArgumentException(
					"Not all the parameters were set so tide data could not be retrieved.");
		}
		// A range already covered by earlier reads triggers no network request.
		if (!this.isDateRangeCovered(startDateTime, endDateTime)) {
			this.busyRetrievingData = true;
			try {
				// Read the data first and then set the coverage dates, this way if an exception 
				// is thrown, the coverage map (which will be used to determine over what range we 
				// have data) does not have bad information in it.
				HashMap<Date, Double> moreTideData = this.readTideDataFromService();
				// Repeat the same process with tide events, which are added against the coverage
				// as it stood before this read.
				HashMap<Date,String> moreTideEvents = this.readTideEventsFromService();
				this.addTideEvents(moreTideEvents);
				this.addTideDataAndUpdateCoverage(moreTideData);
			}
			catch (Throwable t) {
				// Any Throwable is logged and not rethrown, so the caller sees no error.
				logger.error("Throwable caught trying to read tide data and events from URL: " + 
						t.getMessage());
			}
			// This runs after the try block, so the flag is cleared even when the read failed.
			this.busyRetrievingData = false;
		}
	}
	
	/**
	 * Answers whether a single covered range already spans startDate to endDate. It returns false
	 * when the coverage map is empty. The sorted coverage dates alternate, with START at even
	 * indexes and END at odd indexes. For a missing key, binarySearch returns -(insertion point) -
	 * 1, so (x + 1) * -1 recovers the insertion point. For coverage [10:00, 12:00, 14:00, 16:00],
	 * a start of 11:00 gives -2, which is insertion point 1 and lies inside the first range. A
	 * start of 13:00 gives insertion point 2, which is a gap, so the answer is false.
	 */
	public boolean isDateRangeCovered(Date startDate, Date endDate) {
		boolean dateRangeCovered = false;
		
		if (this.coverageMap != null && this.coverageMap.size() > 0) {
			// Get a list of the dates in the coverage map and then sort them
			List<Date> coverageDates = new LinkedList<Date>(this.coverageMap.keySet());
			Collections.sort(coverageDates);
			
			// Determine if the start date is already present in the coverage map, if it is 
			// binarySearch will return an index >= 0. Even indexes hold "START" dates and 
			// odd indexes hold "END" dates.
			boolean startIsExactMatch = false;
			
			int startInsertion = Collections.binarySearch(coverageDates, startDate);
			if (startInsertion >= 0) {
				startIsExactMatch = true;
			}
			
			// Now do the same thing for the end date
			boolean endIsExactMatch = false;
			
			int endInsertion = Collections.binarySearch(coverageDates, endDate);
			if (endInsertion >= 0) {
				endIsExactMatch = true;
			}
			
			// The start date is not covered if it sits on an "END" date or 
			// falls in a gap between covered ranges.
			if (startIsExactMatch && 
				startInsertion % 2 == 1) {
				return false;
			}
			else if (!startIsExactMatch && 
					(startInsertion + 1) * -1 % 2 == 0) {
				return false;
			}
			
			// The end date is not covered if it sits on a "START" date or 
			// falls in a gap between covered ranges.
			if (endIsExactMatch && 
				endInsertion % 2 == 0) {
				return false;
			}
			else if (!endIsExactMatch && 
					(endInsertion + 1) * -1 % 2 == 0) {
				return false;
			}
			
			// Both ends are covered; they must also lie within the same range.
			if (startIsExactMatch && 
				startInsertion % 2 == 0) {
				int indexDifference = 0;
				if (endIsExactMatch) {
					indexDifference = endInsertion - startInsertion;
				}
				else {
					indexDifference = (endInsertion + 1) * -1 - startInsertion;
				}
				if (indexDifference <= 1) {
					return true;
				}
				return false;
			}
			// Here the start falls inside a range whose END has index k, its insertion point. The
			// end must be that same END or fall before it, and both cases give a difference of 0.
			if (!startIsExactMatch && 
				(startInsertion + 1) * -1 % 2 == 1) {
				int indexDifference = 0;
				if (endIsExactMatch) {
					indexDifference = endInsertion - (startInsertion + 1) * -1;
				}
				else {
					indexDifference = (endInsertion + 1) * -1 - (startInsertion + 1) * -1;
				}
				if (indexDifference == 0) {
					return true;
				}
				return false;
			}
		}
		
		return dateRangeCovered;
	}
	
	/**
	 * Reads the whole range of tide data from the server.
	 */
	private HashMap<Date,Double> readTideDataFromService() {
		logger.debug("readTideDataFromService called and params are currently :");
		logger.debug("-> Location = " + this.tideLocation);
		logger.debug("-> Location URL Fragment = " + this.tideLocationUrlFragment);
		logger.debug("-> Start Date = " + this.startDateTime);
		logger.debug("-> End Date = " + this.endDateTime);
		logger.debug("-> Number of minutes between points = " + this.numberOfMinutesBetweenDataPoints);
		
		HashMap<Date, Double> dataFromServices = new HashMap<Date, Double>();
		
		// Get the initial window of start and end dates
		Calendar dateRangeStartCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		dateRangeStartCal.setTime(this.startDateTime);
		Calendar dateRangeEndCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		dateRangeEndCal.setTime(this.endDateTime);
		
		// Widen the date range by two data intervals on each side
		dateRangeStartCal.add(Calendar.MINUTE, -2 * this.numberOfMinutesBetweenDataPoints);
		dateRangeEndCal.add(Calendar.MINUTE, 2 * this.numberOfMinutesBetweenDataPoints);
		
		// Build the strings that will be used in building the URL to query
		logger.debug("Opened the query window up to search between " + 
				dateRangeStartCal.getTime() + " to " + dateRangeEndCal.getTime());
		
		String startYear = new Integer(dateRangeStartCal.get(Calendar.YEAR)).toString();
		String startMonth = new Integer(dateRangeStartCal.get(Calendar.MONTH) + 1).toString();
		String startDay = new Integer(dateRangeStartCal.get(Calendar.DAY_OF_MONTH)).toString();
		String startHour = new Integer(dateRangeStartCal.get(Calendar.HOUR_OF_DAY)).toString();
		String startMin = new Integer(dateRangeStartCal.get(Calendar.MINUTE)).toString();
		
		// glen is the number of days the query covers, counted from the start time and rounded up
		int numberOfDays = (int) Math.ceil(
			(dateRangeEndCal.getTimeInMillis() - dateRangeStartCal.getTimeInMillis()) / 86400000.0);
		String glen = new Integer(numberOfDays).toString();
		
		// Create a URL to fetch the file
		URL tideDataUrl = null;
		try {
			tideDataUrl = new URL(
					baseUrlTidePredictorString + "?" + 
					"tplotdir=horiz;gx=640;gy=240;caltype=ndp;" +
					"type=mrare;interval=" + String.format(Locale.ROOT, "%02d%%3A%02d", 
							this.numberOfMinutesBetweenDataPoints / 60, this.numberOfMinutesBetweenDataPoints % 60) + 
					";glen=" + glen + ";" +
					"fontsize=%2B0;" +
					"units=feet;" +
					"cleanout=1;" +
					"year=" + startYear + ";" +
					"month=" + startMonth + ";" +
					"day=" + startDay + ";" + 
					"hour=" + startHour + ";" +
					"min=" + startMin + ";" +
					"tzone=utc;" +
					"ampm24=24;" +
					"colortext=black;" +
					"colordatum=white;" +
					"colormsl=yellow;" +
					"colortics=red;" +
					"colorday=skyblue;" + 
					"colornight=deep-%3Cbr%20%2F%3Eskyblue;" +
					"colorebb=seagreen;" +
					"colorflood=blue;" +
					"site=" + this.tideLocationUrlFragment);
			logger.debug("readTideDataFromService: URL to use: " + tideDataUrl);
		} 
		catch (MalformedURLException ex) {
			logger.error("MalforedURLException creating the URL to read tide data: " + ex.getMessage());
		}

		// Set up a buffered reader to the URL to get at the content
		BufferedReader in = null;
		try {
			in = new BufferedReader(
					new InputStreamReader(tideDataUrl.openStream()));
		} catch (IOException e) {
			logger.error("IOException caught trying to open buffered reader to URL for tide data: " + 
					e.getMessage());
		}

		// The tide lines read from the URL hold the date, the time, the zone 
		// (which is not used) and the tide height.
		Pattern pattern = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})\\s+(\\d{2}):(\\d{2})\\s+(\\S+)\\s+(-*\\d+\\.\\d+)$");

		// Read all the content in the URL, trying to do pattern matching and 
		// adding the matching data points to the returned map.
		try {
			String inputLine = null;
			String year = null;
			String month = null;
			String day = null;
			String hour = null;
			String minute = null;
			String zone = null;
			String dataString = null;
			while ((inputLine = in.readLine()) != null) {
				Matcher m = pattern.matcher(inputLine);
				if (m.matches()) {
					year = m.group(1);
					month = m.group(2);
					day = m.group(3);
					hour = m.group(4);
					minute = m.group(5);
					zone = m.group(6);
					dataString = m.group(7);
					
					// Create a calendar to easily roll the date and then get 
					// the date objects.
					Calendar dataPointCalendar = Calendar.getInstance();
					// The zone must be set before the fields below, or they would be read in the
					// JVM default zone.
					dataPointCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));

					// Set all of the attributes from the string we read.
					dataPointCalendar.set(Calendar.YEAR, Integer.parseInt(year));
					// When we read from the calendar, Jan is month 0, Dec is month 11
					dataPointCalendar.set(Calendar.MONTH, Integer.parseInt(month) - 1);
					dataPointCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
					dataPointCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
					dataPointCalendar.set(Calendar.MINUTE, Integer.parseInt(minute));
					// Calendar.getInstance starts at the current instant, so seconds and
					// milliseconds must be cleared. Otherwise the same reading fetched twice would
					// produce two distinct keys.
					dataPointCalendar.set(Calendar.SECOND, 0);
					dataPointCalendar.set(Calendar.MILLISECOND, 0);
					dataPointCalendar.getTime();
					
					Double tideDataPoint = null;
					try {
						tideDataPoint = new Double(dataString);
					}
					catch (NumberFormatException e) {
						logger.error("Read tide data point " + dataString + 
								" but could not convert that to a Double: " + e.getMessage());
					}
					// Put the tide data point in the map to return to the caller
					if (tideDataPoint != null) {
						dataFromServices.put(dataPointCalendar.getTime(), tideDataPoint);
						// Update the maximum and minimums if needed
						if (tideDataPoint > this.maxTide) {
							this.maxTide = tideDataPoint;
						}
						if (tideDataPoint < this.minTide) {
							this.minTide = tideDataPoint;
						}
					}
				}
			}
			in.close();
		} catch (IOException e) {
			logger.error("IOException caught trying to read line from URL " + e.getMessage());
		}
		
		logger.debug("Done with query and found " + dataFromServices.size() + 
			" data points in the query results.");
		logger.debug("After query:");
		logger.debug("-> Minimum Tide = " + this.minTide);
		logger.debug("-> Maximum Tide = " + this.maxTide);
				
		return dataFromServices;
	}
	
	/**
	 * This method adds the tide data points passed in to the tide data TreeMap. 
	 * It also updates the coverage map to indicate that we have data points all 
	 * the way from the start to the end date time.
	 * @param moreTideData the tide data points read from the service
	 */
	private void addTideDataAndUpdateCoverage(HashMap<Date,Double> moreTideData) {
		// A null or empty result adds nothing and leaves coverage unchanged, so the same range is
		// requested again the next time the dates are set.
		if (moreTideData != null && moreTideData.size() > 0) {
			if (this.tideData != null && this.tideData.size() > 0) {
				// Sort the coverage dates appropriately and then determine where the dates should 
				// be inserted.
				List<Date> coverageDates = new LinkedList<Date>(this.coverageMap.keySet());
				Collections.sort(coverageDates);
				
				Iterator<Date> dataIterator = moreTideData.keySet().iterator();
				while (dataIterator.hasNext()) {
					Date dataDate = dataIterator.next();
					if (Collections.binarySearch(coverageDates, dataDate) < 0) {
						// The date does not already exist within the coverage, so we might be interested 
						// in it, but only if it falls outside of the covered ranges
						if ((Collections.binarySearch(coverageDates, dataDate) + 1) * -1 % 2 == 0) {
							this.tideData.put(dataDate, moreTideData.get(dataDate));
						}
					}
				}
				// Now update the coverage map using the start and end date times of the query
				this.updateCoverageMap(this.startDateTime, this.endDateTime);
			}
			else {
				// If the tide data was not currently set, then initialize it with a copy of 
				// the tide data passed in
				this.tideData = new TreeMap<Date,Double>();
				this.tideData.putAll(moreTideData);
				// Create a coverage map and set the start and end date
				this.coverageMap = new TreeMap<Date,String>();
				this.updateCoverageMap(this.startDateTime, this.endDateTime);
			}
		}
	}
	
	/**
	 * Merges startDate..endDate into the coverage map so that afterwards the sorted keys again
	 * alternate START, END with no overlapping ranges. For example, [10:00 S, 12:00 E] plus
	 * 11:00-14:00 first becomes [10 S, 11 S, 12 E, 14 E]. The interior 12:00 is then dropped, and
	 * the alignment pass drops 11:00 S, leaving [10 S, 14 E].
	 */
	private void updateCoverageMap(Date startDate, Date endDate) {
		// Equal start and end dates cover no time, and one date labelled both START and END would
		// break the alternation, so the coverage is left as it is.
		if (startDate.equals(endDate)) {
			return;
		}
		List<Date> coverageDates = new LinkedList<Date>(this.coverageMap.keySet());
		Collections.sort(coverageDates);
		
		// Remove the start and end dates if they were already in the 
		// coverage map and then put them back as "START" and "END".
		if (Collections.binarySearch(coverageDates, startDate) > 0) {
			this.coverageMap.remove(startDate);
		}
		// TreeMap.put replaces the value of an existing key, so the date is labelled START whether
		// or not the removal above ran.
		this.coverageMap.put(startDate, "START");
		
		if (Collections.binarySearch(coverageDates, endDate) > 0) {
			this.coverageMap.remove(endDate);
		}
		this.coverageMap.put(endDate, "END");
		
		// Now get the coverage dates again and clear out any dates in between 
		// the start and end date
		coverageDates = new LinkedList<Date>(this.coverageMap.keySet());
		Collections.sort(coverageDates);
		
		// subList runs from the start date's index up to, but not including, the end date's index.
		// Every boundary strictly between them is removed, and the check below keeps startDate
		// itself.
		List<Date> datesBetween = coverageDates.subList(
				Collections.binarySearch(coverageDates, startDate), 
				Collections.binarySearch(coverageDates, endDate));
		Iterator<Date> dateIter = datesBetween.iterator();
		while (dateIter.hasNext()) {
			Date date = dateIter.next();
			if (!date.equals(startDate) && !date.equals(endDate)) {
				this.coverageMap.remove(date);
			}
		}
		
		// Remove entries until "START" and "END" dates alternate, with "START" 
		// at every even position and "END" at every odd position.
		boolean coverageAligned = false;
		
		// Each pass stops at the first misplaced label, removes one entry, then rescans. The loop
		// ends only after a full pass finds nothing misplaced. An END at an even index removes the
		// entry before it, which merges an overlapping range into its neighbour. A START at an odd
		// index is dropped itself.
		while (!coverageAligned) {
			// TreeMap keys iterate in ascending order, so this list is already sorted.
			List<Date> tempCoverageDates = new LinkedList<Date>(this.coverageMap.keySet());
			Collections.sort(coverageDates);
			
			int index = 0;
			int coverageMapSize = tempCoverageDates.size();
			
			Iterator<Date> tempDateIter = tempCoverageDates.iterator();
			while (tempDateIter.hasNext()) {
				Date tempDate = tempDateIter.next();
				String startOrEnd = this.coverageMap.get(tempDate);
				if (index % 2 == 0) {
					if (startOrEnd.equals("END")) {
						this.coverageMap.remove(tempCoverageDates.get(index - 1));
						// Break to reload the coverages
						break;
					}
				}
				else {
					// We are on an odd number, we want the state to be 'END' for all odd numbers
					if (startOrEnd.equals("START")) {
						this.coverageMap.remove(tempDate);
						// Break to reload the coverages
						break;
					}
				}
				index++;
			}
			// If we found no misaligned entry
			if (index == coverageMapSize) {
				coverageAligned = true;
			}
		}
	}
	
	/**
	 * This method does not set an instance or class variable, it only 
	 * returns the tide events read for a week before the start date time 
	 * through a week after the end date time.
	 * @return a hash map of date/String key - value pairs that contain the 
	 * event dates and the description strings for the events
	 */
	private HashMap<Date,String> readTideEventsFromService() {
		logger.debug("readTideEventsFromService called and params are currently :");
		logger.debug("-> Location = " + this.tideLocation);
		logger.debug("-> Location URL Fragment = " + this.tideLocationUrlFragment);
		logger.debug("-> Start Date = " + this.startDateTime);
		logger.debug("-> End Date = " + this.endDateTime);
		logger.debug("-> Number of minutes between points = " + this.numberOfMinutesBetweenDataPoints);
		
		HashMap<Date,String> eventsReadFromService = new HashMap<Date,String>();
		
		// Get the initial window of start and end dates
		Calendar dateRangeStartCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		dateRangeStartCal.setTime(this.startDateTime);
		Calendar dateRangeEndCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		dateRangeEndCal.setTime(this.endDateTime);
		
		// Widen the date range by a week on each side
		dateRangeStartCal.add(Calendar.HOUR, -168);
		dateRangeEndCal.add(Calendar.HOUR, 168);
		
		// Build the strings that will be used in building the URL to query
		logger.debug("Opened the query window up to search between " + 
				dateRangeStartCal.getTime() + " to " + dateRangeEndCal.getTime());
		String startYear = new Integer(dateRangeStartCal.get(Calendar.YEAR)).toString();
		String startMonth = new Integer(dateRangeStartCal.get(Calendar.MONTH) + 1).toString();
		String startDay = new Integer(dateRangeStartCal.get(Calendar.DAY_OF_MONTH)).toString();
		String startHour = new Integer(dateRangeStartCal.get(Calendar.HOUR_OF_DAY)).toString();
		String startMin = new Integer(dateRangeStartCal.get(Calendar.MINUTE)).toString();
		
		// glen is the number of days the query covers, counted from the start time and rounded up
		int numberOfDays = (int) Math.ceil(
				(dateRangeEndCal.getTimeInMillis() - dateRangeStartCal.getTimeInMillis()) / 86400000.0);
		String glen = new Integer(numberOfDays).toString();
		
		// Create a URL to fetch the file
		URL tideEventUrl = null;
		try {
			tideEventUrl = new URL(
					baseUrlTidePredictorString + "?" + 
					"tplotdir=horiz;gx=640;gy=240;caltype=ndp;" +
					"interval=00%3A30;glen=" + glen + ";" +
					"fontsize=%2B0;" +
					"units=feet;" +
					"cleanout=1;" +
					"year=" + startYear + ";" +
					"month=" + startMonth + ";" +
					"day=" + startDay + ";" + 
					"hour=" + startHour + ";" +
					"min=" + startMin + ";" +
					"tzone=utc;" +
					"ampm24=24;" +
					"colortext=black;" +
					"colordatum=white;" +
					"colormsl=yellow;" +
					"colortics=red;" +
					"colorday=skyblue;" + 
					"colornight=deep-%3Cbr%20%2F%3Eskyblue;" +
					"colorebb=seagreen;" +
					"colorflood=blue;" +
					"site=" + this.tideLocationUrlFragment);
			logger.debug("readTideEventsFromService: URL to use: " + tideEventUrl);
		} 
		catch (MalformedURLException ex) {
			logger.error("MalforedURLException trying to create URL to read tide events" + 
					ex.getMessage());
		}
		
		// Set up a buffered reader to the URL to get at the content
		BufferedReader in = null;
		try {
			in = new BufferedReader(
					new InputStreamReader(tideEventUrl.openStream()));
		} catch (IOException e) {
			logger.error("IOException caught trying to open buffered reader to URL for tide events: " + 
					e.getMessage());
		}
		
		// The tide event lines read from the URL hold the date, the time, 
		// the zone and the event name, like these:
		// 2011-10-17 10:01 UTC Sunrise
		// 2011-10-17 19:11 UTC Sunset
		// 2011-10-17 04:26 UTC First Quarter
		// 2011-10-17 20:31 UTC Moonrise
		// 2011-10-17 08:15 UTC Moonset
		Pattern pattern = 
			Pattern.compile(
					"^(\\d{4})-(\\d{2})-(\\d{2})\\s+" +
					"(\\d{2}):(\\d{2})\\s+(\\S+)\\s+(Sunrise|Sunset|Moonrise|Moonset|New Moon|Full Moon|First Quarter|Last Quarter)$");
		
		// Read all the content in the URL, trying to do pattern matching and 
		// adding the matching events to the returned map.
		try {
			String inputLine = null;
			String year = null;
			String month = null;
			String day = null;
			String hour = null;
			String minute = null;
			String zone = null;
			String eventString = null;
			while ((inputLine = in.readLine()) != null) {
				Matcher m = pattern.matcher(inputLine);
				if (m.matches()) {
					year = m.group(1);
					month = m.group(2);
					day = m.group(3);
					hour = m.group(4);
					minute = m.group(5);
					zone = m.group(6);
					eventString = m.group(7);
					
					// Create a calendar to easily roll the date and then get 
					// the date objects.
					Calendar eventCalendar = Calendar.getInstance();
					eventCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));

					// Set all of the attributes from the string we read.
					eventCalendar.set(Calendar.YEAR, Integer.parseInt(year));
					// When we read from the calendar, Jan is month 0, Dec is month 11
					eventCalendar.set(Calendar.MONTH, Integer.parseInt(month) - 1);
					eventCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
					eventCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
					eventCalendar.set(Calendar.MINUTE, Integer.parseInt(minute));
					eventCalendar.set(Calendar.SECOND, 0);
					eventCalendar.set(Calendar.MILLISECOND, 0);
					eventCalendar.getTime();
					
					// Events at the same minute overwrite each other in this map, so only the last
					// one read survives.
					eventsReadFromService.put(eventCalendar.getTime(), eventString);
				}
			}
			in.close();
		} catch (IOException e) {
			logger.error("IOException caught trying to read line from URL " + e.getMessage());
		}
		
		logger.debug("Done with query and found " + eventsReadFromService.size() + " events in the query results.");
		
		return eventsReadFromService;
	}
	
	private void addTideEvents(HashMap<Date,String> moreTideEvents) {
		if (moreTideEvents != null && moreTideEvents.size() > 0) {
			if (this.tideEvents != null && this.tideEvents.size() > 0) {
				// Sort the coverage dates appropriately and then determine where the dates should 
				// be inserted.
				List<Date> coverageDates = new LinkedList<Date>(this.coverageMap.keySet());
				Collections.sort(coverageDates);
				
				Iterator<Date> eventDateIterator = moreTideEvents.keySet().iterator();
				while (eventDateIterator.hasNext()) {
					Date eventDate = eventDateIterator.next();
					// Only new events lying outside every covered range are added, judged against
					// coverageMap as it stands when this runs.
					if (Collections.binarySearch(coverageDates, eventDate) < 0) {
						// The date does not already exist within the coverage, so we might be interested 
						// in it, but only if it falls outside of the covered ranges
						if ((Collections.binarySearch(coverageDates, eventDate) + 1) * -1 % 2 == 0) {
							this.tideEvents.put(eventDate, moreTideEvents.get(eventDate));
						}
					}
				}
			}
			else {
				// If the tide events were not currently set, then initialize them with a copy 
				// of the tide events passed in
				this.tideEvents = new TreeMap<Date,String>();
				this.tideEvents.putAll(moreTideEvents);
			}
		}
	}
}
