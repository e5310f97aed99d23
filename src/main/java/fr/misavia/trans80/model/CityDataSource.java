/*
 * Stores and reads cities in the "cities" table of the database that NetworkSQLiteHelper opens.
 * open() must run before any other method, because only open() sets the database field; close()
 * closes the helper. createCity inserts a row and reads it back. getAllCities and
 * getCitiesWithKeyword both go through getCities, which turns each row into a City with
 * cursorToCity.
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
 * Access to the "cities" table: each city's name and the bounding box of its stops.
 */
public class CityDataSource {
	// Database fields
	private SQLiteDatabase database;
	private NetworkSQLiteHelper dbHelper;
	/**
	 * The order of these columns fixes the cursor indexes used in cursorToCity, so a change here
	 * must be made there too.
	 */
	private String[] allColumns = { "_id", "min_longitude", "min_latitude",
			"max_longitude", "max_latitude", "name" };

	public CityDataSource(Context context) {
		dbHelper = new NetworkSQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public boolean isClosed() {
		return !database.isOpen();
	}

	public City createCity(double minLongitude, double minLatitude,
			double maxLongitude, double maxLatitude, String name) {
		ContentValues values = new ContentValues();
		values.put("min_longitude", minLongitude);
		values.put("min_latitude", minLatitude);
		values.put("max_longitude", maxLongitude);
		values.put("max_latitude", maxLatitude);
		values.put("name", name);
		long insertId = database.insert("cities", null, values);
		// Reads back the inserted row so the returned City carries its generated _id.
		Cursor cursor = database.query("cities", allColumns, "_id = "
				+ insertId, null, null, null, null);
		cursor.moveToFirst();
		City city = cursorToCity(cursor);
		cursor.close();
		return city;
	}

	public void updateCity(City city) {
		ContentValues values = new ContentValues();
		values.put("min_longitude", city.getMinLongitude());
		values.put("min_latitude", city.getMinLatitude());
		values.put("max_longitude", city.getMaxLongitude());
		values.put("max_latitude", city.getMaxLatitude());
		values.put("name", city.getName());
		// The row is matched only by id, so a City whose id is in no row changes nothing.
		database.update("cities", values, "_id=" + city.getId(), null);
	}

	public List<City> getAllCities() {
		return getCities(null, null);
	}

	/**
	 * The keyword may match anywhere in the name; SQLite's LIKE ignores ASCII case.
	 */
	public List<City> getCitiesWithKeyword(String keyword) {
		// The keyword is wrapped in % on both sides, so "mien" matches "Amiens". It is passed as a
		// bound argument, so quotes in it are not read as SQL, but any % or _ it holds still act
		// as wildcards.
		return getCities("name like ?", new String[] { "%" + keyword + "%" });
	}

	/**
	 * Cities matching the selection, ordered by name.
	 */
	private List<City> getCities(String selection, String[] selectionArgs) {
		List<City> cities = new ArrayList<City>();
		Cursor cursor = database.query("cities", allColumns, selection,
				selectionArgs, null, null, "name");
		// On an empty result the cursor starts after the last row, so the loop never runs and an
		// empty list is returned.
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
		// Indexes 0 to 5 follow allColumns: _id, the four bounds, then name.
		city.setId(cursor.getLong(0));
		city.setMinLongitude(cursor.getDouble(1));
		city.setMinLatitude(cursor.getDouble(2));
		city.setMaxLongitude(cursor.getDouble(3));
		city.setMaxLatitude(cursor.getDouble(4));
		city.setName(cursor.getString(5));
		return city;
	}
}
