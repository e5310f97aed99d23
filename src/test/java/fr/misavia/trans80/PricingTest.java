/*
 * Checks the prices screen reached from a timetable's action bar: header fields taken from the
 * route and stops, and the price rows of the zone for each age category. age() picks a category by
 * its position in the age_types string array, so the label must match that array exactly, then
 * advances frames and asserts the spinner holds the choice.
 */
package fr.misavia.trans80;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Spinner;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PricingTest {

	/** Chooses an age category in the spinner. */
	static void age(MainActivity main, Fragment pricing, String category) {
		Spinner ages = App.view(pricing, R.id.ages_spinner);
		ages.setSelection(Arrays.asList(App.context().getResources().getStringArray(R.array.age_types)).indexOf(category));
		// Frames run so the price list reflects the new category before the caller reads it.
		App.frames(main);
		assertEquals(category, ages.getSelectedItem());
	}

	/** The prices button of a timetable opens the zone's prices for the chosen age category. */
	@Test
	public void pricesOfTheZoneFollowTheAgeCategory() throws Exception {
		MainActivity main = App.launch();
		SingleRouteScheduleFragment timetable = TimetableTest.timetable(main, "20", "Gare routière", "Place de la République");
		// The timetable is filled for Monday 8 March 2027 and its times are read before the prices
		// action is pressed.
		TimetableTest.pickDate(main, timetable, 2027, 3, 8);
		TimetableTest.times(timetable, R.id.from_text);
		App.bar(main, R.id.action_prices).performClick();
		PricingFragment pricing = App.top(main, PricingFragment.class);
		assertEquals("Tarifs", main.getActionBar().getTitle().toString());
		assertEquals("Ligne 20", App.text(pricing, R.id.line_text));
		assertEquals("Amiens - Corbie - Albert", App.text(pricing, R.id.line_name_text));
		assertEquals("AMIENS", App.text(pricing, R.id.from_city_text));
		assertEquals("Gare routière", App.text(pricing, R.id.from_stop_text));
		assertEquals("CORBIE", App.text(pricing, R.id.to_city_text));
		assertEquals("Place de la République", App.text(pricing, R.id.to_stop_text));
		// Zone Z2, adults by default.
		assertEquals("Adulte de 25 à 65 ans", ((Spinner) App.view(pricing, R.id.ages_spinner)).getSelectedItem());
		assertEquals(Arrays.asList("Ticket unitaire", "Carnet de 10 tickets"), App.rows(pricing, R.id.listview, R.id.unit_text));
		// Adult prices for zone Z2: one ticket 2.50, a book of ten 20.00, so 2.00 a trip in the
		// book.
		assertEquals(Arrays.asList("2.50€", "20.00€"), App.rows(pricing, R.id.listview, R.id.price_text));
		assertEquals(View.GONE, App.view(pricing, R.id.young_msg).getVisibility());
		age(main, pricing, "Enfant de moins de 4 ans");
		// Children under 4 travel free on both rows.
		assertEquals(Arrays.asList("gratuit", "gratuit"), App.rows(pricing, R.id.listview, R.id.price_text));
		assertEquals(View.GONE, App.view(pricing, R.id.young_msg).getVisibility());
		age(main, pricing, "Jeune de 12 à 25 ans");
		// Youth prices are 70% of adult (1.75 of 2.50, 14.00 of 20.00), and only this category
		// shows the youth notice.
		assertEquals(Arrays.asList("1.75€", "14.00€"), App.rows(pricing, R.id.listview, R.id.price_text));
		assertEquals(View.VISIBLE, App.view(pricing, R.id.young_msg).getVisibility());
		age(main, pricing, "Senior de plus de 65 ans");
		// Senior prices are 60% of adult: 1.50 of 2.50 and 12.00 of 20.00.
		assertEquals(Arrays.asList("1.50€", "12.00€"), App.rows(pricing, R.id.listview, R.id.price_text));
		assertEquals(View.GONE, App.view(pricing, R.id.young_msg).getVisibility());
	}
}
