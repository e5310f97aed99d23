/*
 * Bean tying a stop, by stopId, to a route by routeId and a city by cityName, with the id and
 * bounding box inherited from BoundedArea.
 */
package fr.misavia.trans80.model;

/**
 * A stop served by a route in one direction, in a city.
 */
public class Direction extends BoundedArea {
	private String cityName;
	/**
	 * routeId and stopId are string identifiers, distinct from the long row id in BoundedArea.
	 */
	private String routeId;
	private String stopId;
	private String name;

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getRouteId() {
		return routeId;
	}

	public void setRouteId(String routeId) {
		this.routeId = routeId;
	}

	public String getStopId() {
		return stopId;
	}

	public void setStopId(String stopId) {
		this.stopId = stopId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
