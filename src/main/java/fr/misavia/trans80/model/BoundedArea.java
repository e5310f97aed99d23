/*
 * Plain holder of a row id and four coordinate bounds, extended by the map and network beans; the
 * setters accept any values without checks.
 */
package fr.misavia.trans80.model;

/**
 * Row id and longitude/latitude bounding box shared by cities, routes, directions and networks.
 */
public class BoundedArea {
	/**
	 * Set from the table's _id column by the data sources; stays 0 until set.
	 */
	private long id;
	/**
	 * All four bounds default to 0.0, so a bean filled without them has a zero-sized box.
	 */
	private double minLongitude;
	private double minLatitude;
	private double maxLongitude;
	private double maxLatitude;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public double getMinLongitude() {
		return minLongitude;
	}

	public void setMinLongitude(double minLongitude) {
		this.minLongitude = minLongitude;
	}

	public double getMinLatitude() {
		return minLatitude;
	}

	public void setMinLatitude(double minLatitude) {
		this.minLatitude = minLatitude;
	}

	public double getMaxLongitude() {
		return maxLongitude;
	}

	public void setMaxLongitude(double maxLongitude) {
		this.maxLongitude = maxLongitude;
	}

	public double getMaxLatitude() {
		return maxLatitude;
	}

	public void setMaxLatitude(double maxLatitude) {
		this.maxLatitude = maxLatitude;
	}
}
