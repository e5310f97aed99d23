/*
 * Bean mapping a ride on a route, from one stop to another, to the price code that selects its
 * fares; only id and priceCode can be read back, the stops and route having setters only.
 */
package fr.misavia.trans80.model;

/**
 * The price code of a ride between two stops of a route.
 */
public class Zone {
	private long id;
	private String startStopId;
	private String endStopId;
	private String routeId;
	private String priceCode;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setStartStopId(String startStopId) {
		this.startStopId = startStopId;
	}

	public void setEndStopId(String endStopId) {
		this.endStopId = endStopId;
	}

	public void setRouteId(String routeId) {
		this.routeId = routeId;
	}

	public String getPriceCode() {
		return priceCode;
	}

	public void setPriceCode(String priceCode) {
		this.priceCode = priceCode;
	}
}
