/*
 * Wraps the table of school-transport cities. open() obtains the database from
 * NetworkSQLiteHelper, and close() releases the helper. Every other method needs open() to have
 * run first, since database is set only there. Rows come back as City objects holding just an id
 * and a name, so their bounding box stays at zero.
 */
package fr.misavia.trans80.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to the "scolar_cities" table: the cities with school transport, by name only.
 */
public class ScholarCitiesDataSource {
	// Database fields
	private SQLiteDatabase database;
	private NetworkSQLiteHelper dbHelper;
	/**
	 * This column order fixes the indexes cursorToCity reads: 0 is _id and 1 is name.
	 */
	private String[] allColumns = { "_id", "name" };

	public ScholarCitiesDataSource(Context context) {
		dbHelper = new NetworkSQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public City createCity(String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		// insert returns the new row's id, which the query below uses to read the row back, so the
		// returned City carries its generated _id.
		long insertId = database.insert("scolar_cities", null, values);
		Cursor cursor = database.query("scolar_cities", allColumns, "_id = "
				+ insertId, null, null, null, null);
		cursor.moveToFirst();
		City city = cursorToCity(cursor);
		cursor.close();
		return city;
	}

	public List<City> getAllCities() {
		return getCities(null, null);
	}

	public List<City> getCitiesWithKeyword(String keyword) {
		// The keyword is bound as a parameter and wrapped in %, so it matches anywhere in the
		// name, not just at its start.
		return getCities("name like ?", new String[] { "%" + keyword + "%" });
	}

	/**
	 * Cities matching the selection, ordered by name.
	 */
	private List<City> getCities(String selection, String[] selectionArgs) {
		List<City> cities = new ArrayList<City>();
		Cursor cursor = database.query("scolar_cities", allColumns, selection,
				selectionArgs, null, null, "name");
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop adds
		// nothing and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			cities.add(cursorToCity(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return cities;
	}

	private City cursorToCity(Cursor cursor) {
		City city = new City();
		city.setId(cursor.getLong(0));
		city.setName(cursor.getString(1));
		return city;
	}
}
