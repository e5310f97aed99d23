package fr.misavia.trans80.model;

/**
 * Each line holds identifier, city, name, longitude and latitude. A stop is created only once per
 * identifier, with no colours. Every line still widens the city and network bounds.
 */
public class StopsParser extends CsvLineParser {

	@Override
	public void parseLine(String[] lineItems) throws LineParsingException {
		// Ensure we have at least five values
		if(lineItems.length < 5) {
			throw new LineParsingException("Not enough columns");
		}
		
		String identifier = lineItems[0];
		String cityName = lineItems[1];
		String name = lineItems[2];
		// A non-numeric coordinate throws NumberFormatException rather than LineParsingException.
		double longitude = Double.parseDouble(lineItems[3].trim());
		double latitude = Double.parseDouble(lineItems[4].trim());

		// Has this stop already been added to our list?
		Stop stop = stops.get(identifier);
		if(stop == null) {
			// No, add it
			stop = stopsDataSource.createStop(name, cityName, "", identifier, longitude, latitude);
			
			stops.put(identifier, stop);
		}
		
		
		// Has this city already been added to our list ?
		City city = cities.get(cityName);
		if(city == null) {
			// No, add it
		    city = cityDataSource.createCity(longitude, latitude, longitude, latitude, cityName);
			cities.put(cityName, city);			
		} else {
			// Yes, set city bounds
			city.setMinLatitude(Math.min(city.getMinLatitude(), latitude));
			city.setMaxLatitude(Math.max(city.getMaxLatitude(), latitude));
			city.setMinLongitude(Math.min(city.getMinLongitude(), longitude));
			city.setMaxLongitude(Math.max(city.getMaxLongitude(), longitude));
		}
	  	
		// Update the scope for the entire network
	  	network.setMinLatitude(Math.min(network.getMinLatitude(), latitude));
	  	network.setMaxLatitude(Math.max(network.getMaxLatitude(), latitude));
	  	network.setMinLongitude(Math.min(network.getMinLongitude(), longitude));
	  	network.setMaxLongitude(Math.max(network.getMaxLongitude(), longitude));	  	
	}

	@Override
	public void finalize() {
	}

}
