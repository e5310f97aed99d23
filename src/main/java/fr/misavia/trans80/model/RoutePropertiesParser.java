package fr.misavia.trans80.model;

/**
 * Parses a single line of routes metadata file: name and color for each line.
 */
public class RoutePropertiesParser extends CsvLineParser {
    
    @Override
    public void parseLine(String[] columns) throws LineParsingException {
        if (columns.length < 6) {
            throw new LineParsingException("Not enough columns");
        }
        
        // Parse CMYK color code
        float c = Float.parseFloat(columns[2]) / 100.0f;
        float m = Float.parseFloat(columns[3]) / 100.0f;
        float y = Float.parseFloat(columns[4]) / 100.0f;
        float k = Float.parseFloat(columns[5]) / 100.0f;
        // Convert to RGB
        float r = 255 * (1 - c) * (1 - k);
        float g = 255 * (1 - m) * (1 - k);
        float b = 255 * (1 - y) * (1 - k);
        
        RouteProperties props = new RouteProperties();
        props.name = columns[1];
        props.colorCode = ColorManager.colorCode(r, g, b);
        // Keyed by column 0 as written, while RouteParser looks it up by the shortened route id,
        // so the ids must already be in that form.
        routeProperties.put(columns[0], props);
    }

    @Override
    public void finalize() {
        // Do nothing
    }

}
