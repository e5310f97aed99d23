/*
 * Checks the city picker end to end: it opens the picker through the itinerary's end button, reads
 * the rows and the adapter's section index, filters with a typed keyword, taps a row, then reads
 * the itinerary's buttons.
 */
package fr.misavia.trans80;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.SectionIndexer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CitySelectionTest {

	/**
	 * The picker lists every city in name order with a section per first letter, a keyword
	 * narrows the list (anywhere in the name, any case) and its sections, and a tap returns the
	 * city to the itinerary's button.
	 */
	@Test
	public void pickingACityFillsTheItineraryButton() throws Exception {
		MainActivity main = App.launch();
		Fragment itinerary = App.top(main, ItineraryFragment.class);
		App.click(itinerary, R.id.end_btn);
		Fragment picker = App.top(main, CitySelectionFragment.class);
		assertEquals(Arrays.asList("ABBEVILLE", "ALBERT", "AMIENS", "CORBIE", "HAM", "LONGUEAU", "NESLE", "PERONNE", "PICQUIGNY"),
				App.rows(picker, R.id.listview, android.R.id.text1));
		// The adapter is fetched once and read again after filtering, so this same index object
		// must update its sections in place.
		SectionIndexer index = (SectionIndexer) ((ListView) App.view(picker, R.id.listview)).getAdapter();
		assertArrayEquals(new Object[] { "A", "C", "H", "L", "N", "P" }, index.getSections());
		// Section 1 is C, whose first row is CORBIE at position 3; section 5 is P, which starts at
		// PERONNE, position 7.
		assertEquals(3, index.getPositionForSection(1));
		assertEquals(7, index.getPositionForSection(5));
		assertEquals(0, index.getSectionForPosition(2));
		assertEquals(5, index.getSectionForPosition(8));

		App.type(picker, R.id.edit_text, "b");
		// The lower-case b matches inside ABBEVILLE, ALBERT and CORBIE, which leaves only sections
		// A and C and moves CORBIE to position 2.
		assertEquals(Arrays.asList("ABBEVILLE", "ALBERT", "CORBIE"), App.rows(picker, R.id.listview, android.R.id.text1));
		assertArrayEquals(new Object[] { "A", "C" }, index.getSections());
		assertEquals(2, index.getPositionForSection(1));
		assertEquals(1, index.getSectionForPosition(2));

		// Row 2 is CORBIE; the start button keeps its default text.
		App.tapRow(picker, R.id.listview, 2);
		assertTrue(App.top(main) instanceof ItineraryFragment);
		assertEquals("CORBIE", App.text(itinerary, R.id.end_btn));
		assertEquals("Ville de départ", App.text(itinerary, R.id.start_btn));
	}
}
