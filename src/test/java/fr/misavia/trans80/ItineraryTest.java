/*
 * Runs itinerary searches as a user would: cities are picked through the city picker, a day
 * through the date dialog, then the schedule button starts the search and the test waits for the
 * screen it leads to. A direct trip opens a single-route timetable, a trip with changes opens a
 * list of legs, and a failure leaves the itinerary shown with a message. One test fixes the
 * default time zone, and another holds back AsyncTask work so it runs only after the screen is
 * left.
 */
package fr.misavia.trans80;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ItineraryTest {

	/** Picks a city through the start or end button's city picker. */
	static void city(MainActivity main, Fragment itinerary, int button, String name) {
		// The typed name filters the picker so that row 0 is the wanted city; the closing
		// assertion on the button text catches any other row.
		App.click(itinerary, button);
		Fragment picker = App.top(main, CitySelectionFragment.class);
		App.type(picker, R.id.edit_text, name);
		App.tapRow(picker, R.id.listview, 0);
		// Waits for the itinerary to be back on top before reading its button.
		App.top(main, ItineraryFragment.class);
		assertEquals(name, App.text(itinerary, button));
	}

	static void search(Fragment itinerary, String from, String to, MainActivity main) {
		city(main, itinerary, R.id.start_btn, from);
		city(main, itinerary, R.id.end_btn, to);
		App.click(itinerary, R.id.schedule_btn);
	}

	/** Waits for a failed search and returns its message. */
	static String failure(Fragment itinerary) {
		// The message view turning visible marks the end of a failed search; the wait layout must
		// then be gone and the schedule button back, so the user can search again.
		App.idleUntil(() -> App.view(itinerary, R.id.no_result_text).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, App.view(itinerary, R.id.wait_layout).getVisibility());
		assertEquals(View.VISIBLE, App.view(itinerary, R.id.schedule_btn).getVisibility());
		return App.text(itinerary, R.id.no_result_text);
	}

	/** A direct pair on a picked day opens that route's timetable for that day. */
	@Test
	public void directPairOpensItsTimetable() throws Exception {
		MainActivity main = App.launch();
		Fragment itinerary = App.top(main, ItineraryFragment.class);
		// The month counts from 1 here, while GregorianCalendar below counts from 0, so its 2 is
		// the same March.
		TimetableTest.pickDate(main, itinerary, 2027, 3, 8);
		String day = DateFormat.getDateInstance().format(new GregorianCalendar(2027, 2, 8).getTime());
		// The itinerary's date button and the timetable's below both show the day in the default
		// DateFormat.
		assertEquals(day, App.text(itinerary, R.id.date_btn));
		search(itinerary, "AMIENS", "ABBEVILLE", main);
		SingleRouteScheduleFragment timetable = App.top(main, SingleRouteScheduleFragment.class);
		assertEquals("Ligne 10", App.text(timetable, R.id.line_text));
		// The timetable opens on the day picked on the itinerary, not on today.
		assertEquals(day, App.text(timetable, R.id.date_btn));
		assertEquals("Gare routière", App.text(timetable, R.id.from_stop_btn));
		assertEquals("ABBEVILLE", App.text(timetable, R.id.to_city_text));
		assertEquals(Arrays.asList("07h00", "08h00", "12h00", "18h00"), TimetableTest.times(timetable, R.id.from_text));
	}

	/** A pair needing two changes lists a row per leg; a leg's line button opens its timetable. */
	@Test
	public void changesListTheLegsAndALegOpensItsTimetable() throws Exception {
		MainActivity main = App.launch();
		Fragment itinerary = App.top(main, ItineraryFragment.class);
		TimetableTest.pickDate(main, itinerary, 2027, 3, 8);
		search(itinerary, "ABBEVILLE", "PERONNE", main);
		MultipleRouteScheduleFragment legs = App.top(main, MultipleRouteScheduleFragment.class);
		assertEquals("Itinéraire conseillé pour se rendre de\nABBEVILLE à PERONNE", App.text(legs, R.id.message_text));
		// App.rows builds each row through the adapter's getView, so these checks do not need the
		// list laid out.
		assertEquals(Arrays.asList("Ligne 10", "Ligne 20", "Ligne 30"), App.rows(legs, R.id.listview, R.id.line_btn));
		assertEquals(Arrays.asList("ABBEVILLE", "AMIENS", "ALBERT"), App.rows(legs, R.id.listview, R.id.from_city_text));
		assertEquals(Arrays.asList("Place Max Lejeune", "Gare routière", "Gare"), App.rows(legs, R.id.listview, R.id.from_stop_text));
		assertEquals(Arrays.asList("Le 08/03/2027 à 06h00", "Le 08/03/2027 à 07h30", "Le 08/03/2027 à 08h45"), App.rows(legs, R.id.listview, R.id.from_time_text));
		assertEquals(Arrays.asList("AMIENS", "ALBERT", "PERONNE"), App.rows(legs, R.id.listview, R.id.to_city_text));
		assertEquals(Arrays.asList("Gare routière", "Gare", "Place du Marché"), App.rows(legs, R.id.listview, R.id.to_stop_text));
		assertEquals(Arrays.asList("Le 08/03/2027 à 06h55", "Le 08/03/2027 à 08h20", "Le 08/03/2027 à 09h15"), App.rows(legs, R.id.listview, R.id.to_time_text));
		// The second leg's line button: route 20 from Amiens to Albert, that whole day.
		App.frames(main);
		// Drawing frames lays the rows out as children, which getChildAt needs; child 1 is the
		// second leg, route 20.
		ListView rows = App.view(legs, R.id.listview);
		rows.getChildAt(1).findViewById(R.id.line_btn).performClick();
		SingleRouteScheduleFragment timetable = App.top(main, SingleRouteScheduleFragment.class);
		assertEquals("Ligne 20", App.text(timetable, R.id.line_text));
		assertEquals("Gare routière", App.text(timetable, R.id.from_stop_btn));
		assertEquals("Gare", App.text(timetable, R.id.to_stop_btn));
		assertEquals(Arrays.asList("07h30", "13h00", "18h30"), TimetableTest.times(timetable, R.id.from_text));
	}

	/** On the day the clocks go forward, each leg still shows its timetable time. */
	@Test
	public void legsKeepTheirTimesWhenTheClocksChange() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is process-wide, so it is set before launch and restored in finally for
		// the tests that follow.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
		try {
			MainActivity main = App.launch();
			Fragment itinerary = App.top(main, ItineraryFragment.class);
			TimetableTest.pickDate(main, itinerary, 2028, 3, 26);
			search(itinerary, "ABBEVILLE", "ALBERT", main);
			MultipleRouteScheduleFragment legs = App.top(main, MultipleRouteScheduleFragment.class);
			// On this day in Europe/Paris the clocks go forward, and the times must still match
			// the timetable, with no hour added or lost.
			assertEquals(Arrays.asList("Le 26/03/2028 à 16h00", "Le 26/03/2028 à 17h30"), App.rows(legs, R.id.listview, R.id.from_time_text));
			assertEquals(Arrays.asList("Le 26/03/2028 à 16h55", "Le 26/03/2028 à 18h20"), App.rows(legs, R.id.listview, R.id.to_time_text));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** A black-listed trip, no trip from now today, and no trip on another day show their messages. */
	@Test
	public void failedSearchesShowTheirMessages() throws Exception {
		MainActivity main = App.launch();
		Fragment itinerary = App.top(main, ItineraryFragment.class);
		// No day is picked yet, so this search is for today from now.
		search(itinerary, "HAM", "AMIENS", main);
		assertEquals("Aucun trajet dans l'immédiat. Renouvelez votre recherche pour le lendemain.", failure(itinerary));
		// Picking a day and tapping the button again repeats the same HAM to AMIENS search for
		// that day, which gets a different message.
		TimetableTest.pickDate(main, itinerary, 2027, 3, 8);
		App.click(itinerary, R.id.schedule_btn);
		assertEquals("Aucun trajet n'a été trouvé de\nHAM à AMIENS", failure(itinerary));
		search(itinerary, "AMIENS", "LONGUEAU", main);
		assertEquals("Trajet non autorisé entre\nAMIENS et LONGUEAU", failure(itinerary));
		// After all three failures the itinerary is still the screen shown, with no timetable
		// pushed over it.
		assertEquals(ItineraryFragment.class, App.top(main).getClass());
	}

	/** Leaving for another section while a search runs drops the search. */
	@Test
	public void leavingDuringASearchDropsIt() throws Exception {
		MainActivity main = App.launch();
		Fragment itinerary = App.top(main, ItineraryFragment.class);
		TimetableTest.pickDate(main, itinerary, 2027, 3, 8);
		List<Runnable> searches = new ArrayList<Runnable>();
		// From here on, AsyncTask work is stored in the list instead of run, so the search cannot
		// finish before the section changes.
		ShadowPausedAsyncTask.overrideExecutor(searches::add);
		search(itinerary, "AMIENS", "ABBEVILLE", main);
		App.section(main, 1);
		// The stored tasks run only after leaving, and their results must not push a timetable
		// over the schedule screen.
		for (Runnable search : searches) {
			search.run();
		}
		assertEquals(ScheduleFragment.class, App.top(main).getClass());
	}
}
