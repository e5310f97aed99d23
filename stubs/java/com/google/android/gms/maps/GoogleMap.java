// Stand-in for Google Maps (Play services) under Robolectric: keeps the camera and markers in
// memory, draws nothing.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final SupportMapFragment fragment;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private int nextMarkerId;
	private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
	private OnCameraChangeListener cameraChangeListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private boolean myLocationEnabled;

	/** fragment gives the map view's size, used by getProjection. */
	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	public void moveCamera(CameraUpdate update) {
		setCamera(update.cameraPosition);
	}

	/** No animation: the camera jumps at once, like moveCamera. */
	public void animateCamera(CameraUpdate update) {
		setCamera(update.cameraPosition);
	}

	/**
	 * Sets the camera, then reports the change later on the main looper, as a real map does after
	 * drawing. The listener and position are read when the report runs.
	 */
	private void setCamera(CameraPosition position) {
		camera = position;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				OnCameraChangeListener listener = cameraChangeListener;
				if (listener != null)
					listener.onCameraChange(camera);
			}
		});
	}

	public void setOnCameraChangeListener(OnCameraChangeListener l) {
		this.cameraChangeListener = l;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) {
		this.infoWindowClickListener = l;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		this.myLocationEnabled = enabled;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + nextMarkerId++, options, markers);
		markers.add(marker);
		return marker;
	}

	/**
	 * The visible box, from the camera target and zoom in Web Mercator: the world is
	 * 256 * 2^zoom dp wide and the map view's size in dp is centred on the target. Bearing and
	 * tilt are ignored.
	 */
	public Projection getProjection() {
		double worldSize = 256 * Math.pow(2, camera.zoom);
		double centerX = (camera.target.longitude + 180) / 360 * worldSize;
		double sinLat = Math.sin(Math.toRadians(camera.target.latitude));
		double centerY = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize;

		DisplayMetrics metrics = fragment.getActivity() != null ? fragment.getActivity().getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
		float width = metrics.widthPixels;
		float height = metrics.heightPixels;
		View view = fragment.getView();
		if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
			width = view.getWidth();
			height = view.getHeight();
		}
		width /= metrics.density;
		height /= metrics.density;

		LatLng southwest = new LatLng(latitudeAt(centerY + height / 2, worldSize), longitudeAt(centerX - width / 2, worldSize));
		LatLng northeast = new LatLng(latitudeAt(centerY - height / 2, worldSize), longitudeAt(centerX + width / 2, worldSize));
		return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
	}

	private static double longitudeAt(double x, double worldSize) {
		return x / worldSize * 360 - 180;
	}

	private static double latitudeAt(double y, double worldSize) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
	}

	/** For tests: a copy of the markers currently on the map. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** For tests: what a tap on the marker's info window does. */
	public void performInfoWindowClick(Marker marker) {
		if (infoWindowClickListener != null)
			infoWindowClickListener.onInfoWindowClick(marker);
	}

}
