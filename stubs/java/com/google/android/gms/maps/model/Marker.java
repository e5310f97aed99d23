// Stand-in for Google Maps' Marker under Robolectric: a marker kept in its map's in-memory list,
// with an info-window flag; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final String id;
	private final MarkerOptions options;
	private final List<Marker> mapMarkers;
	private boolean infoWindowShown;

	/**
	 * Only for GoogleMap.addMarker (it is in another package, hence public). mapMarkers is the
	 * map's own marker list, which remove() takes this marker off.
	 */
	public Marker(String id, MarkerOptions options, List<Marker> mapMarkers) {
		this.id = id;
		this.options = options;
		this.mapMarkers = mapMarkers;
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public String getTitle() {
		return options.getTitle();
	}

	public String getSnippet() {
		return options.getSnippet();
	}

	public void remove() {
		infoWindowShown = false;
		mapMarkers.remove(this);
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

}
