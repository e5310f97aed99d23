/*
 * Turns one CSV row (start stop, end stop, line, price code) into two zone records through the
 * inherited zoneDataSource.
 */
package fr.misavia.trans80.model;

public class ZoneParser extends CsvLineParser
{
	public void parseLine(String[] tokens) throws LineParsingException
	{
		// Columns after the fourth are ignored.
		if(tokens.length < 4)
			throw new LineParsingException("Not enough columns");

		String startId = tokens[0];
		String endId = tokens[1];
		String line = tokens[2];
		String price = tokens[3];

		// Zones are stored in both directions
		zoneDataSource.createZone(startId, endId, line, price);
		zoneDataSource.createZone(endId, startId, line, price);
	}
	
	public void finalize()
	{
	}
}
