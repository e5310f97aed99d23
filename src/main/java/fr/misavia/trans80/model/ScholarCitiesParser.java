/*
 * Turns each CSV line into a city record by passing its first column to scholarCitiesDataSource; a
 * line with no columns is rejected.
 */
package fr.misavia.trans80.model;

public class ScholarCitiesParser extends CsvLineParser {

	@Override
	public void parseLine(String[] lineItems) throws LineParsingException {
		// Ensure we have at least one value
		if(lineItems.length < 1) {
			throw new LineParsingException("Not enough columns");
		}
		
		String cityName = lineItems[0];		

		scholarCitiesDataSource.createCity(cityName);		
	}

	@Override
	public void finalize() {
	}

}
