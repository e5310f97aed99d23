/*
 * Follows a data update across two starts. After the first launch, it compares the installed files
 * with the assets and waits for the updateAvailable flag. It then checks that the five _temp files
 * were downloaded and that a dialog asks to quit. It launches again and checks that the flag is
 * cleared, the temporary database is gone, and the new contacts and route name show.
 */
package fr.misavia.trans80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	/**
	 * The first start installs the contacts, EULA, black list and periods from the assets; the
	 * server's newer timestamp downloads the five files, marks the update and asks to quit; the next
	 * start moves them into place and the new data shows.
	 */
	@Test
	public void aNewerServerTimestampUpdatesTheDataOnTheNextStart() throws Exception {
		MainActivity main = App.launch();
		File dataDir = new File(main.getApplicationInfo().dataDir);
		assertTrue(read(new File(dataDir, "eula.htm")).contains("Conditions générales"));
		for (String file : new String[] { "black-list.csv", "periods.csv" }) {
			assertEquals(file, read(new File(dataDir, file)), new String(main.getAssets().open(file).readAllBytes(), "UTF-8"));
		}
		SharedPreferences settings = main.getSharedPreferences("transdev", 0);
		// The update ends some time after launch, so the flag is awaited before the timestamp and
		// the files are read.
		App.idleUntil(() -> settings.getBoolean("updateAvailable", false));
		assertEquals("2014.06.01 12:00", settings.getString("lastUpdate", null));
		for (String file : new String[] { "contacts_temp.htm", "eula_temp.htm", "black-list_temp.csv", "periods_temp.csv", "network_temp.db" }) {
			assertTrue(file, new File(dataDir, file).length() > 0);
		}
		App.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals("Mise à jour", shadowOf(ask).getTitle().toString());

		// The same settings object is read again: the second launch clears updateAvailable in the
		// same preferences file.
		main = App.launch();
		assertFalse(settings.getBoolean("updateAvailable", true));
		assertFalse(new File(dataDir, "network_temp.db").exists());
		assertTrue(read(new File(dataDir, "contacts.htm")).contains("Nouvelle agence"));
		App.section(main, 1);
		Fragment schedule = App.top(main, ScheduleFragment.class);
		App.type(schedule, R.id.edit_text, "10");
		// Row 0 is route 10's name from the replaced database, unlike the bundled "Amiens -
		// Abbeville".
		assertEquals("Amiens - Picquigny - Abbeville", App.rows(schedule, R.id.search_listview, R.id.detail_view).get(0));
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
