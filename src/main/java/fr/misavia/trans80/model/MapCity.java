/*
 * Bean of an id, a name and a single point, unlike BoundedArea's box; plain getters and setters
 * with no checks.
 */
package fr.misavia.trans80.model;

/**
 * A city the map can be moved to.
 */
public class MapCity {
	private long id;
	private String name;
	/**
	 * A point rather than a box; longitude and latitude stay 0.0 until set.
	 */
	private double longitude;
	private double latitude;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
}
