/*
 * Checks moving around the main screen: the drawer's five sections, each with its fragment and
 * action bar title, Back against the fragment back stack, and the action bar's buttons and the
 * Menu key on a given screen.
 */
package fr.misavia.trans80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	/** Each drawer section shows its screen and title. */
	@Test
	public void eachSectionOpensItsScreenAndTitle() throws Exception {
		MainActivity main = App.launch();
		ListView drawer = main.findViewById(R.id.left_drawer);
		assertEquals(5, drawer.getAdapter().getCount());
		Class<?>[] screens = { ItineraryFragment.class, ScheduleFragment.class, MapStopsFragment.class, NewsFragment.class, OtherFeaturesFragment.class };
		String[] titles = { "Itinéraire", "Horaires", "Arrêts", "Actualités", "Autres" };
		// Going from the last section down makes each tap change the shown section, since the app
		// starts on section 0.
		for (int i = screens.length - 1; i >= 0; i--) {
			App.section(main, i);
			assertTrue(screens[i].isInstance(App.top(main)));
			assertEquals(titles[i], main.getActionBar().getTitle().toString());
		}
	}

	/** Back pops a pushed screen; choosing the shown section returns to its root. */
	@Test
	public void backPopsAPushedScreenAndTheSectionReturnsToItsRoot() throws Exception {
		MainActivity main = App.launch();
		Fragment itinerary = App.top(main, ItineraryFragment.class);
		App.click(itinerary, R.id.start_btn);
		App.top(main, CitySelectionFragment.class);
		// Back pops the pushed picker and shows the itinerary again.
		main.onBackPressed();
		assertTrue(App.top(main) instanceof ItineraryFragment);
		App.click(itinerary, R.id.end_btn);
		App.top(main, CitySelectionFragment.class);
		// Choosing the section already shown clears the back stack instead of pushing a new
		// screen.
		App.section(main, 0);
		assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
		assertTrue(App.top(main) instanceof ItineraryFragment);
		// With nothing left to pop, Back finishes the activity.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/** The bar's buttons follow the screen, and the Menu key opens the drawer. */
	@Test
	public void barButtonsFollowTheScreen() throws Exception {
		MainActivity main = App.launch();
		// On the itinerary screen the favourite button exists but is hidden.
		assertEquals(View.GONE, App.bar(main, R.id.action_pref).getVisibility());
		App.section(main, 1);
		Fragment schedule = App.top(main, ScheduleFragment.class);
		App.type(schedule, R.id.edit_text, "10");
		// Row 0 for the keyword 10 opens that route's search screen.
		App.tapRow(schedule, R.id.search_listview, 0);
		App.top(main, RouteSearchFragment.class);
		assertEquals(View.VISIBLE, App.bar(main, R.id.action_pref).getVisibility());
		// Only the favourite shows on this screen; the prices and download buttons stay gone.
		assertEquals(View.GONE, App.bar(main, R.id.action_prices).getVisibility());
		assertEquals(View.GONE, App.bar(main, R.id.action_download).getVisibility());
		// The Menu key opens the drawer, which hides the bar's buttons, and closes it again.
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		App.frames(main);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		View pref = main.getWindow().getDecorView().findViewById(R.id.action_pref);
		// The open drawer may either remove the favourite from the bar or hide it, and both cases
		// pass.
		assertTrue(pref == null || !pref.isShown());
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		App.frames(main);
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
		// Closing the drawer with the Menu key brings the favourite back on screen.
		assertTrue(App.bar(main, R.id.action_pref).isShown());
	}
}
