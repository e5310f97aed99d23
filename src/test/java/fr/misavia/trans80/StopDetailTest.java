/*
 * Checks, under Robolectric, the path from the stops map to a stop's detail and back through the
 * favourites. The marker helper finds a stop's marker by title once the map has placed it. The
 * test then taps that marker's info window, ticks the favourite box, reopens the stop from the
 * timetable home and starts a route search from it. Each step reads the current top fragment of
 * MainActivity before acting on it, so the screens must come in this order.
 */
package fr.misavia.trans80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StopDetailTest {

	/** The map's marker of a stop, once the map has placed it. */
	static Marker marker(GoogleMap map, String title) {
		// A one-slot array, because the lambda cannot assign a local; if several markers share the
		// title, the last one in the list wins.
		Marker[] found = new Marker[1];
		// Rechecked through App.idleUntil until a marker with the title is found, since the map
		// screen adds its markers after it opens.
		App.idleUntil(() -> {
			for (Marker marker : map.getMarkers()) {
				if (marker.getTitle().equals(title)) {
					found[0] = marker;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * A stop lists the routes through it; its bar's favourite box puts it under the
	 * favourite stops of the timetable home, which opens it again; a route opens its stops with
	 * this one already the departure.
	 */
	@Test
	public void aFavouriteStopOpensItsRoutesFromTheDeparture() throws Exception {
		MainActivity main = App.launch();
		App.section(main, 2);
		Fragment mapScreen = App.top(main, MapStopsFragment.class);
		GoogleMap map = ((SupportMapFragment) mapScreen.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
		// performInfoWindowClick calls the listener the map screen set, as a tap on the bubble
		// would.
		map.performInfoWindowClick(marker(map, "Gare routière"));
		Fragment stop = App.top(main, StopDetailFragment.class);
		assertEquals("AMIENS", App.text(stop, R.id.city_text));
		assertEquals(Arrays.asList("Ligne 10", "Ligne 20"), App.rows(stop, R.id.listview, R.id.text_view));
		assertEquals(Arrays.asList("Amiens - Abbeville", "Amiens - Corbie - Albert"), App.rows(stop, R.id.listview, R.id.detail_view));
		App.tickFavourite(main);

		App.section(main, 1);
		Fragment home = App.top(main, ScheduleFragment.class);
		assertEquals(View.GONE, App.view(home, R.id.no_fav_text).getVisibility());
		// Row 0 is the header, so the favourite stop is row 1, which tapRow opens below.
		assertEquals(Arrays.asList("Vos arrêts favoris :", "AMIENS"), App.rows(home, R.id.favorit_listview, R.id.text_view));
		assertEquals("Gare routière", App.rows(home, R.id.favorit_listview, R.id.detail_view).get(1));
		App.tapRow(home, R.id.favorit_listview, 1);
		stop = App.top(main, StopDetailFragment.class);
		assertEquals("Gare routière", App.text(stop, R.id.stop_text));
		// The box is still ticked when the stop is reopened, so the favourite was stored and not
		// only shown.
		assertTrue(App.<CheckBox> bar(main, R.id.action_pref).isChecked());

		// Row 1 is Ligne 20, going by the rows checked above.
		App.tapRow(stop, R.id.listview, 1);
		Fragment route = App.top(main, RouteSearchFragment.class);
		assertEquals("Ligne 20", App.text(route, R.id.message_text));
		assertEquals("Pour connaître l'heure du prochain bus, sélectionner votre point d'arrivée.", App.text(route, R.id.prompt_text));
		// marks gives each stop row's icon: the stop just left is row 1 and is already the
		// departure, with no arrival yet; tapping row 2 makes it the arrival and enables the
		// schedule button.
		assertEquals(Arrays.asList(0, R.drawable.ic_departure, 0), ScheduleTest.marks(route));
		App.tapRow(route, R.id.listview, 2);
		assertEquals(Arrays.asList(0, R.drawable.ic_departure, R.drawable.ic_arrival), ScheduleTest.marks(route));
		assertTrue(App.view(route, R.id.schedule_btn).isEnabled());
	}
}
