/*
 * Abstract base for parsers that handle one CSV row at a time. parseLine receives a row already
 * split into fields and reports malformed rows by throwing LineParsingException. The public maps
 * and data sources are shared slots that a caller fills before parsing, and each subclass uses
 * only the ones it needs.
 */
package fr.misavia.trans80.model;

import java.util.HashMap;

/**
 * Parses a line from a CSV file
 *
 */
public abstract class CsvLineParser {
	public HashMap<String, Route> routes;
	public HashMap<String, Stop> stops;
	public HashMap<String, City> cities;
	public HashMap<String, Direction> directions;
	public HashMap<String, RouteProperties> routeProperties;

	/**
	 * This is an inner, non-static class, so each instance is tied to an enclosing parser;
	 * subclasses create it directly inside parseLine.
	 */
	public class LineParsingException extends Exception {
		private static final long serialVersionUID = 1L;

		public LineParsingException(String msg) {
			super(msg);
		}
	}
	
	public RouteDataSource routesDataSource;
	public StopsDataSource stopsDataSource;
	public CityDataSource cityDataSource;
	public ZoneDataSource zoneDataSource;
	public MapCitiesDataSource mapCitiesDataSource;
	public ScholarCitiesDataSource scholarCitiesDataSource;
	public PricesDataSource pricesDataSource;
	public SegmentsDataSource segmentsDataSource;
	public DirectionDataSource dirDataSource;
	public BlackListDataSource blackListDataSource;
	public Network network;

	public abstract void parseLine(String[] splittedLine) throws LineParsingException;
	public abstract void finalize();
}
