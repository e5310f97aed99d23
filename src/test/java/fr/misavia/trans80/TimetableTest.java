package fr.misavia.trans80;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TimetableTest {

	/** Horaires, the route's number, its departure then arrival stop (by name), the schedule button, the first search. */
	static SingleRouteScheduleFragment timetable(MainActivity main, String route, String from, String to) {
		App.section(main, 1);
		Fragment schedule = App.top(main, ScheduleFragment.class);
		App.type(schedule, R.id.edit_text, route);
		App.tapRow(schedule, R.id.search_listview, 0);
		Fragment stops = App.top(main, RouteSearchFragment.class);
		List<String> names = App.rows(stops, R.id.listview, R.id.detail_view);
		App.tapRow(stops, R.id.listview, names.indexOf(from));
		App.tapRow(stops, R.id.listview, names.indexOf(to));
		App.click(stops, R.id.schedule_btn);
		SingleRouteScheduleFragment timetable = App.top(main, SingleRouteScheduleFragment.class);
		// The search the screen starts at once ends first, so that its result cannot stand for a later one.
		App.idleUntil(() -> App.view(timetable, R.id.wait_layout).getVisibility() == View.GONE);
		return timetable;
	}

	/** Waits for the search; the shown times (R.id.from_text or R.id.to_text), or null when the no-result text shows. */
	static List<String> times(SingleRouteScheduleFragment timetable, int textId) {
		App.idleUntil(() -> App.view(timetable, R.id.wait_layout).getVisibility() == View.GONE);
		if (App.view(timetable, R.id.no_result_layout).getVisibility() == View.VISIBLE) {
			assertEquals(View.GONE, App.view(timetable, R.id.result_layout).getVisibility());
			return null;
		}
		assertEquals(View.VISIBLE, App.view(timetable, R.id.result_layout).getVisibility());
		return App.rows(timetable, R.id.listview, textId);
	}

	static void pickDate(MainActivity main, Fragment screen, int year, int month, int day) {
		App.click(screen, R.id.date_btn);
		App.pickDate(main, year, month, day);
	}

	/** Picks an item of the stop dialog the button opens, after checking what it offers. */
	static void pickStop(Fragment timetable, int button, String[] offered, int which) {
		App.click(timetable, button);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(offered, shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(which);
		App.idle();
	}

	static int prices(MainActivity main) {
		return App.bar(main, R.id.action_prices).getVisibility();
	}

	static String hhmm(Calendar time) {
		return String.format("%02dh%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
	}

	/**
	 * The timetable of route 10 from AMI01 to ABB01 lists the trips of the picked day's period;
	 * another date or another departure stop searches again; a picked today starts from now.
	 */
	@Test
	public void timetableFollowsTheDateAndTheStops() throws Exception {
		MainActivity main = App.launch();
		SingleRouteScheduleFragment timetable = timetable(main, "10", "Gare routière", "Gare SNCF");
		assertEquals("Horaires", main.getActionBar().getTitle().toString());
		assertEquals("Ligne 10", App.text(timetable, R.id.line_text));
		assertEquals("AMIENS", App.text(timetable, R.id.from_city_text));
		assertEquals("ABBEVILLE", App.text(timetable, R.id.to_city_text));
		// A school-period Monday.
		pickDate(main, timetable, 2027, 3, 8);
		assertEquals(Arrays.asList("07h00", "08h00", "12h00", "18h00"), times(timetable, R.id.from_text));
		assertEquals(Arrays.asList("07h50", "08h50", "12h50", "18h50"), times(timetable, R.id.to_text));
		assertEquals(View.VISIBLE, prices(main));
		// A summer Monday.
		pickDate(main, timetable, 2027, 7, 19);
		assertEquals(Arrays.asList("07h00", "10h00", "12h00", "18h00"), times(timetable, R.id.from_text));
		// From the other Amiens stop of the route.
		pickStop(timetable, R.id.from_stop_btn, new String[] { "Gare routière", "Hôtel de Ville" }, 1);
		assertEquals("Hôtel de Ville", App.text(timetable, R.id.from_stop_btn));
		assertEquals(Arrays.asList("07h05", "10h05", "12h05", "18h05"), times(timetable, R.id.from_text));
		assertEquals(Arrays.asList("07h50", "10h50", "12h50", "18h50"), times(timetable, R.id.to_text));
		// Today, picked: only what leaves from now on, among which every trip running in all periods.
		Calendar now = Calendar.getInstance();
		pickDate(main, timetable, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
		List<String> today = times(timetable, R.id.from_text);
		String before = hhmm(now);
		String after = hhmm(Calendar.getInstance());
		int weekDay = now.get(Calendar.DAY_OF_WEEK);
		List<String> allPeriods = weekDay == Calendar.SATURDAY ? Arrays.asList("09h05") : weekDay == Calendar.SUNDAY ? Arrays.asList("10h05") : Arrays.asList("07h05", "12h05", "18h05");
		for (String departure : allPeriods) {
			assertTrue(departure + " " + today, departure.compareTo(after) <= 0 || (today != null && today.contains(departure)));
		}
		for (String departure : today == null ? Arrays.<String>asList() : today) {
			assertTrue(departure + " before " + before, departure.compareTo(before) >= 0);
		}
	}

	/** A black-listed pair is refused, a pair without trips says so, and the prices button hides. */
	@Test
	public void refusedAndEmptyPairsShowTheirMessages() throws Exception {
		MainActivity main = App.launch();
		SingleRouteScheduleFragment timetable = timetable(main, "50", "Saint-Roch", "Mairie");
		assertNull(times(timetable, R.id.from_text));
		assertEquals("Trajet non autorisé entre\nAMIENS et LONGUEAU", App.text(timetable, R.id.no_result_text));
		assertEquals(View.GONE, prices(main));
		// Within Abbeville, then from the arrival stop to itself.
		timetable = timetable(main, "10", "Gare SNCF", "Place Max Lejeune");
		pickDate(main, timetable, 2027, 3, 8);
		assertEquals("07h50", times(timetable, R.id.from_text).get(0));
		assertEquals(View.VISIBLE, prices(main));
		pickStop(timetable, R.id.from_stop_btn, new String[] { "Gare SNCF", "Place Max Lejeune" }, 1);
		assertNull(times(timetable, R.id.from_text));
		assertEquals("Aucun horaire n'a pu être trouvé entre ces deux arrêts pour le jour donné.", App.text(timetable, R.id.no_result_text));
		assertEquals(View.GONE, prices(main));
	}
}
