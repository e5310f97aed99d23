/*
 * Turns each prices row of at least four columns into one stored price, passing code, age and unit
 * through as text and parsing the trimmed fourth column as a double.
 */
package fr.misavia.trans80.model;

/**
 * Parses a single line of prices file.
 */
public class PriceParser extends CsvLineParser {

    @Override
    public void parseLine(String[] columns) throws LineParsingException {
        if (columns.length < 4) {
            throw new LineParsingException("Not enough columns");
        }

        String priceCode = columns[0];
        String age = columns[1];
        String unit = columns[2];
        double price = Double.parseDouble(columns[3].trim());

        pricesDataSource.createPrice(priceCode, age, unit, price);
    }

    @Override
    public void finalize() {
        // Do nothing
    }

}
