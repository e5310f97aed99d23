package fr.misavia.trans80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

	/** The timetable home, from the drawer. */
	static Fragment home(MainActivity main) {
		App.section(main, 1);
		return App.top(main, ScheduleFragment.class);
	}

	/** Whether the home shows its favourites (true) or its search list (false). */
	static boolean showsFavourites(Fragment home) {
		boolean favourites = App.view(home, R.id.favorit_view).getVisibility() == View.VISIBLE;
		assertEquals(favourites, App.view(home, R.id.search_listview).getVisibility() != View.VISIBLE);
		assertEquals(favourites, App.view(home, R.id.scholar_btn).getVisibility() == View.VISIBLE);
		return favourites;
	}

	/** The departure / arrival icon of each row of a stop list (0: none shown). */
	static List<Integer> marks(Fragment fragment) {
		ListView list = App.view(fragment, R.id.listview);
		List<Integer> marks = new ArrayList<Integer>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ImageView image = list.getAdapter().getView(i, null, list).findViewById(R.id.image_view);
			marks.add(image.getVisibility() == View.VISIBLE ? shadowOf(image.getDrawable()).getCreatedFromResId() : 0);
		}
		return marks;
	}

	/**
	 * With no favourites the home shows its empty text; a number lists routes, text lists
	 * cities; Back and the Done key close the search; the school button opens the school cities.
	 */
	@Test
	public void searchListsRoutesOrCitiesAndCloses() throws Exception {
		MainActivity main = App.launch();
		Fragment home = home(main);
		assertEquals(View.VISIBLE, App.view(home, R.id.no_fav_text).getVisibility());
		assertTrue(showsFavourites(home));

		App.type(home, R.id.edit_text, "1");
		assertFalse(showsFavourites(home));
		assertEquals(Arrays.asList("Ligne 10"), App.rows(home, R.id.search_listview, R.id.text_view));
		App.type(home, R.id.edit_text, "ham");
		assertEquals(Arrays.asList("HAM"), App.rows(home, R.id.search_listview, R.id.text_view));
		main.onBackPressed();
		App.idle();
		assertFalse(main.isFinishing());
		assertTrue(showsFavourites(home));
		assertEquals("", App.text(home, R.id.edit_text));

		App.type(home, R.id.edit_text, "50");
		assertEquals(Arrays.asList("Ligne 50"), App.rows(home, R.id.search_listview, R.id.text_view));
		EditText edit = App.view(home, R.id.edit_text);
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		App.idle();
		assertTrue(showsFavourites(home));

		App.click(home, R.id.scholar_btn);
		App.top(main, ScholarCitiesFragment.class);
	}

	/** A city found in the search lists the routes through it, and a route opens its stops. */
	@Test
	public void aCityListsItsRoutes() throws Exception {
		MainActivity main = App.launch();
		Fragment home = home(main);
		App.type(home, R.id.edit_text, "albert");
		App.tapRow(home, R.id.search_listview, 0);
		Fragment city = App.top(main, CitySearchFragment.class);
		assertEquals("ALBERT", App.text(city, R.id.city_text));
		assertEquals(Arrays.asList("Ligne 20", "Ligne 30"), App.rows(city, R.id.listview, R.id.text_view));
		assertEquals(Arrays.asList("Amiens - Corbie - Albert", "Albert - Péronne"), App.rows(city, R.id.listview, R.id.detail_view));
		App.tapRow(city, R.id.listview, 1);
		Fragment route = App.top(main, RouteSearchFragment.class);
		assertEquals("Ligne 30", App.text(route, R.id.message_text));
		assertEquals("Albert - Péronne", App.text(route, R.id.route_text));
		assertEquals(Arrays.asList("ALBERT", "PERONNE"), App.rows(route, R.id.listview, R.id.text_view));
	}

	/**
	 * A route lists its stops; the first tap marks the departure, the second the arrival, a tap
	 * on the departure unmarks it (the arrival becomes the departure); the schedule button works
	 * only with two stops and opens their timetable.
	 */
	@Test
	public void twoStopsOpenTheirTimetable() throws Exception {
		MainActivity main = App.launch();
		Fragment home = home(main);
		App.type(home, R.id.edit_text, "20");
		App.tapRow(home, R.id.search_listview, 0);
		Fragment route = App.top(main, RouteSearchFragment.class);
		assertEquals("Ligne 20", App.text(route, R.id.message_text));
		assertEquals(Arrays.asList("ALBERT", "AMIENS", "CORBIE"), App.rows(route, R.id.listview, R.id.text_view));
		assertEquals(Arrays.asList("Gare", "Gare routière", "Place de la République"), App.rows(route, R.id.listview, R.id.detail_view));
		View schedule = App.view(route, R.id.schedule_btn);
		assertFalse(schedule.isEnabled());

		App.tapRow(route, R.id.listview, 1);
		assertEquals(Arrays.asList(0, R.drawable.ic_departure, 0), marks(route));
		assertFalse(schedule.isEnabled());
		App.tapRow(route, R.id.listview, 2);
		assertEquals(Arrays.asList(0, R.drawable.ic_departure, R.drawable.ic_arrival), marks(route));
		assertTrue(schedule.isEnabled());
		App.tapRow(route, R.id.listview, 1);
		assertEquals(Arrays.asList(0, 0, R.drawable.ic_departure), marks(route));
		assertFalse(schedule.isEnabled());
		App.tapRow(route, R.id.listview, 0);
		assertEquals(Arrays.asList(R.drawable.ic_arrival, 0, R.drawable.ic_departure), marks(route));
		assertTrue(schedule.isEnabled());

		App.click(route, R.id.schedule_btn);
		Fragment timetable = App.top(main, SingleRouteScheduleFragment.class);
		assertEquals("Ligne 20", App.text(timetable, R.id.line_text));
		assertEquals("CORBIE", App.text(timetable, R.id.from_city_text));
		assertEquals("Place de la République", App.text(timetable, R.id.from_stop_btn));
	}

	/**
	 * The bar's favourite box keeps the route, which the home then lists under its
	 * heading and opens; unchecking it there brings the empty text back.
	 */
	@Test
	public void aFavouriteRouteIsListedAtHomeAndOpensItsPage() throws Exception {
		MainActivity main = App.launch();
		Fragment home = home(main);
		App.type(home, R.id.edit_text, "10");
		App.tapRow(home, R.id.search_listview, 0);
		App.top(main, RouteSearchFragment.class);
		App.tickFavourite(main);

		main.onBackPressed();
		assertSame(home, App.top(main));
		assertTrue(showsFavourites(home));
		assertEquals(View.GONE, App.view(home, R.id.no_fav_text).getVisibility());
		assertEquals(Arrays.asList("Vos lignes favorites :", "Ligne 10"), App.rows(home, R.id.favorit_listview, R.id.text_view));
		assertEquals("Amiens - Abbeville", App.rows(home, R.id.favorit_listview, R.id.detail_view).get(1));

		App.tapRow(home, R.id.favorit_listview, 1);
		Fragment route = App.top(main, RouteSearchFragment.class);
		assertEquals("Ligne 10", App.text(route, R.id.message_text));
		CheckBox favourite = App.bar(main, R.id.action_pref);
		assertTrue(favourite.isChecked());
		favourite.performClick();
		App.idle();
		assertFalse(favourite.isChecked());
		main.onBackPressed();
		assertSame(home, App.top(main));
		assertEquals(View.VISIBLE, App.view(home, R.id.no_fav_text).getVisibility());
		assertEquals(0, ((ListView) App.view(home, R.id.favorit_listview)).getAdapter().getCount());
	}
}
