package org.pritador.example;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.pritador.model.tidal.TidePredictor;

/**
 * Prints the tide points, the minimum and maximum tide, and the events that a TidePredictor reads
 * for a location over a date range. Arguments: a location name fragment, the start and end as
 * yyyy-MM-dd'T'HH:mm in UTC, and optionally the number of minutes between points.
 */
public class PrintTides {
	
	public static void main(String[] args) throws Exception {
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date start = utc.parse(args[1]);
		Date end = utc.parse(args[2]);
		TidePredictor predictor = args.length > 3 ? 
			new TidePredictor(args[0], start, end, Integer.parseInt(args[3])) : 
			new TidePredictor(args[0], start, end);
		
		System.out.println("Tide at " + predictor.getTideLocation() + " (feet, UTC)");
		for (Map.Entry<Date, Double> point : predictor.getTideDataPointsOverDateRange(start, end).entrySet()) {
			System.out.println(utc.format(point.getKey()) + "  " + point.getValue());
		}
		System.out.println("Minimum: " + predictor.getMinTide());
		System.out.println("Maximum: " + predictor.getMaxTide());
		System.out.println("Events:");
		for (Map.Entry<Date, String> event : predictor.getTideEventsOverDateRange(start, end).entrySet()) {
			System.out.println(utc.format(event.getKey()) + "  " + event.getValue());
		}
	}
}
