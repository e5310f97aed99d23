package fr.misavia.trans80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItineraryTest {

	static void city(MainActivity main, Fragment itinerary, int button, String name) {
		App.click(itinerary, button);
		Fragment picker = App.top(main, CitySelectionFragment.class);
		App.type(picker, R.id.edit_text, name);
		App.tapRow(picker, R.id.listview, 0);
	}

	@Test
	public void probe() throws Exception {
		MainActivity main = App.launch();
		Fragment itinerary = App.top(main, ItineraryFragment.class);
		city(main, itinerary, R.id.start_btn, "ABBEVILLE");
		city(main, itinerary, R.id.end_btn, "PERONNE");
		App.click(itinerary, R.id.date_btn);
		App.pickDate(main, 2027, 3, 8);
		System.out.println("DBG date " + App.text(itinerary, R.id.date_btn));
		App.click(itinerary, R.id.schedule_btn);
		Fragment result = App.top(main, MultipleRouteScheduleFragment.class);
		System.out.println("DBG " + App.text(result, R.id.message_text) + App.rows(result, R.id.listview, R.id.from_time_text) + App.rows(result, R.id.listview, R.id.to_stop_text));
	}
}
