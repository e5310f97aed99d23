/*
 * Turns each CSV row into a black_list insert through blackListDataSource, which must be assigned
 * and opened first. Rows need four columns, but only the first three are stored.
 */
package fr.misavia.trans80.model;

public class BlackListParser extends CsvLineParser {

	public void parseLine(String[] splittedLine) throws LineParsingException {
		if (splittedLine.length < 4)
			throw new LineParsingException("Not enough columns");
			
		String start = splittedLine[0];
		String stop = splittedLine[1];
		String routeId = splittedLine[2];
		
		blackListDataSource.createBlackListItem(start, stop, routeId);
	}
	
	public void finalize() {
	}
}
