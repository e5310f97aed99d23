/*
 * Inserts one map city per CSV row laid out as name, latitude, longitude, reordering the
 * coordinates to the longitude-first order createCity expects. A non-numeric coordinate throws
 * NumberFormatException, not LineParsingException.
 */
package fr.misavia.trans80.model;

public class MapCitiesParser extends CsvLineParser
{
	@Override
	public void parseLine(String[] splittedLine) throws LineParsingException
	{
		if (splittedLine.length < 3)
			throw new LineParsingException("Not enough columns");

		String name = splittedLine[0];
		double latitude = Double.parseDouble(splittedLine[1]);
		double longitude = Double.parseDouble(splittedLine[2]);
		
		mapCitiesDataSource.createCity(name, longitude, latitude);
	}
	
	public void finalize()
	{
	}
}
