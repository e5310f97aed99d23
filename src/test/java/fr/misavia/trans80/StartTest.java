package fr.misavia.trans80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** The first launch installs the bundled database, then opens MainActivity. */
	@Test
	public void firstLaunchInstallsTheDataAndOpensMain() throws Exception {
		CacheLoaderActivity splash = App.startSplash();
		assertTrue(App.context().getDatabasePath("network.db").length() > 0);
		MainActivity main = App.waitForMain(splash);
		assertTrue(splash.isFinishing());
		assertTrue(App.context().getSharedPreferences("transdev", 0).getBoolean(CacheLoaderActivity.APP_INIT_KEY, false));
		assertTrue(App.top(main) instanceof ItineraryFragment);
	}

	/** A bundled data date newer than the last update replaces an installed database. */
	@Test
	public void newerBundledDataReplacesTheDatabase() throws Exception {
		App.waitForMain(App.startSplash());
		SharedPreferences settings = App.context().getSharedPreferences("transdev", 0);
		// The first start's data update is over.
		App.idleUntil(() -> settings.getBoolean("updateAvailable", false));
		File db = App.context().getDatabasePath("network.db");
		SQLiteDatabase old = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		old.execSQL("DELETE FROM routes");
		old.close();
		settings.edit().putString("lastUpdate", "2014.01.01 12:00").commit();
		App.startSplash();
		assertEquals(5, count(db, "routes"));
	}

	/**
	 * The parsing start: the shipped CSV files go through the parsers into a fresh database, with
	 * the progress on the splash screen, giving the rows of the shipped network.db. A line naming
	 * an unknown stop is skipped and logged. With -Dnetwork.db.out=<file> it writes the database
	 * it made there, which is how src/main/assets/network.db is remade.
	 */
	@Test
	public void parsingTheCsvFilesGivesTheShippedDatabase() throws Exception {
		ReflectionHelpers.setStaticField(CacheLoaderActivity.class, "LOAD_BY_PARSING", true);
		try {
			CacheLoaderActivity splash = App.startSplash();
			App.idleUntil(() -> ((ProgressBar) splash.findViewById(R.id.progressBar1)).getMax() > 0);
			App.waitForMain(splash);
		} finally {
			ReflectionHelpers.setStaticField(CacheLoaderActivity.class, "LOAD_BY_PARSING", false);
		}
		assertTrue(ShadowLog.getLogsForTag("routes.csv").get(0).msg.endsWith("No stop found"));
		File parsed = App.context().getDatabasePath("network.db");
		String out = System.getProperty("network.db.out");
		if (out != null) {
			Files.copy(parsed.toPath(), new File(out).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return;
		}
		File shipped = new File(App.context().getCacheDir(), "shipped.db");
		try (InputStream in = App.context().getAssets().open("network.db"); FileOutputStream copy = new FileOutputStream(shipped)) {
			in.transferTo(copy);
		}
		for (String table : new String[] { "networks", "cities", "routes", "directions", "stops", "prices", "zones", "segments_day1",
				"segments_day2", "segments_day4", "segments_day7", "scolar_cities", "map_cities", "black_list" }) {
			assertEquals(table, dump(shipped, table), dump(parsed, table));
		}
	}

	static int count(File db, String table) {
		return dump(db, table).split("\n").length - 1;
	}

	/** A table's rows, one a line. */
	static String dump(File file, String table) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		StringBuilder rows = new StringBuilder("\n");
		Cursor cursor = db.rawQuery("SELECT * FROM " + table + " ORDER BY _id", null);
		while (cursor.moveToNext()) {
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				rows.append(cursor.getString(i)).append(';');
			}
			rows.append('\n');
		}
		cursor.close();
		db.close();
		return rows.toString();
	}
}
