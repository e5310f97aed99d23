/*
 * Checks the stops map section: a simulated GPS location and a city search move the camera, the
 * markers shown are read back by title, an info-window click opens a stop's details, and Back
 * closes the city search list before anything else.
 */
package fr.misavia.trans80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import fr.misavia.trans80.model.Stop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	/**
	 * The last known location moves the camera, the markers are the stops of the visible
	 * region, a city search moves the camera there, and an info-window click opens the stop.
	 */
	@Test
	public void markersFollowTheCameraAndOpenTheStop() throws Exception {
		MainActivity main = App.launch();
		LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		Location peronne = new Location(LocationManager.GPS_PROVIDER);
		peronne.setLatitude(49.9320);
		peronne.setLongitude(2.9340);
		// The provider is enabled and the location simulated before the map section opens, so the
		// map has a last known location to move to.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).simulateLocation(peronne);

		App.section(main, 2);
		Fragment fragment = App.top(main, MapStopsFragment.class);
		GoogleMap map = ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
		// Markers appear only after the camera has moved, so the test waits until the visible
		// region's stops are just Place du Marché.
		App.idleUntil(() -> titles(map).equals(Collections.singletonList("Place du Marché")));
		assertEquals(2.9340, map.getCameraPosition().target.longitude, 1e-9);

		App.type(fragment, R.id.edit_text, "abb");
		assertEquals(Collections.singletonList("ABBEVILLE"), App.rows(fragment, R.id.listview, R.id.text_view));
		App.tapRow(fragment, R.id.listview, 0);
		// Tapping ABBEVILLE moves the camera there, and the markers change to that region's two
		// stops.
		App.idleUntil(() -> titles(map).equals(List.of("Gare SNCF", "Place Max Lejeune")));
		assertEquals(50.1055, map.getCameraPosition().target.latitude, 1e-9);

		Marker gare = map.getMarkers().get(titles(map).indexOf("Gare SNCF"));
		map.performInfoWindowClick(gare);
		Fragment detail = App.top(main, StopDetailFragment.class);
		// The stop reaches the detail screen as a serializable argument under
		// StopDetailFragment.STOP.
		assertEquals("ABB01", ((Stop) detail.getArguments().getSerializable(StopDetailFragment.STOP)).getIdentifier());
		assertEquals("Gare SNCF", App.text(detail, R.id.stop_text));
	}

	/** The search field lists the map's cities, and Back closes the search before leaving. */
	@Test
	public void backClosesTheCitySearch() throws Exception {
		MainActivity main = App.launch();
		App.section(main, 2);
		Fragment fragment = App.top(main, MapStopsFragment.class);
		// An empty keyword opens the search list with all nine map cities.
		App.type(fragment, R.id.edit_text, "");
		assertEquals(9, App.rows(fragment, R.id.listview, R.id.text_view).size());
		main.onBackPressed();
		// The first Back only hides the list, and the activity must not finish.
		assertEquals(View.GONE, App.view(fragment, R.id.listview).getVisibility());
		assertFalse(main.isFinishing());
	}

	static List<String> titles(GoogleMap map) {
		List<String> titles = new ArrayList<String>();
		for (Marker marker : map.getMarkers()) {
			titles.add(marker.getTitle());
		}
		// Sorted so that comparisons ignore the order getMarkers returns.
		Collections.sort(titles);
		return titles;
	}
}
