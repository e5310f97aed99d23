/*
 * Stores map cities (name, longitude, latitude) in the "map_cities" table and reads them back as
 * MapCity objects through cursorToCity. Listing and keyword search return results ordered by name.
 * open() must be called before other methods, including isClosed, which reads the database field
 * that open assigns.
 */
package fr.misavia.trans80.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapCitiesDataSource {
	// Database fields
	private SQLiteDatabase database;
	private NetworkSQLiteHelper dbHelper;
	private String[] allColumns = { "_id", "name", "longitude", "latitude" };

	public MapCitiesDataSource(Context context) {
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

	public MapCity createCity(String name, double longitude, double latitude) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("longitude", longitude);
		values.put("latitude", latitude);
		// The row is re-read by its new _id so the returned city carries the assigned id.
		long insertId = database.insert("map_cities", null, values);
		Cursor cursor = database.query("map_cities", allColumns, "_id = "
				+ insertId, null, null, null, null);
		cursor.moveToFirst();
		MapCity city = cursorToCity(cursor);
		cursor.close();
		return city;
	}
	
	/**
	 * Returns null when no row has exactly this name, and the first match when several do.
	 */
	public MapCity cityWithName(String name) {
		MapCity city = null;
		Cursor cursor = database.query("map_cities", null, "name=?",
				new String[] { name }, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			city = cursorToCity(cursor);
		}
		if (cursor != null) {
			cursor.close();
		}
		return city;
	}

	/**
	 * The name comes from the object and the coordinates from the arguments. Because cursorToCity
	 * upper-cases names, this writes the upper-case form back to the table.
	 */
	public void updateCity(MapCity city, double longitude, double latitude) {
		ContentValues values = new ContentValues();
		values.put("name", city.getName());
		values.put("longitude", longitude);
		values.put("latitude", latitude);
		database.update("map_cities", values, "_id=" + city.getId(), null);
	}

	public void deleteCity(MapCity city) {
		long id = city.getId();
		database.delete("map_cities", "_id = " + id, null);
	}

	public List<MapCity> getAllCities() {
		List<MapCity> cities = new ArrayList<MapCity>();
		Cursor cursor = database.query("map_cities", allColumns, null, null,
				null, null, "name");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			MapCity city = cursorToCity(cursor);
			cities.add(city);
			cursor.moveToNext();
		}
		cursor.close();
		return cities;
	}
	
	public List<MapCity> getCitiesWithKeyword(String keyword) {
		List<MapCity> cities = new ArrayList<MapCity>();
		Cursor cursor = database.query("map_cities", null, "name like ?",
				new String[] { "%" + keyword + "%" }, null, null, "name", null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			MapCity city = cursorToCity(cursor);
			cities.add(city);
			cursor.moveToNext();
		}
		cursor.close();
		return cities;
	}

	private MapCity cursorToCity(Cursor cursor) {
		MapCity city = new MapCity();
		city.setId(cursor.getLong(0));
		// Names are upper-cased with French rules, so a stored "Amiens" comes back as "AMIENS".
		city.setName(cursor.getString(1).toUpperCase(Locale.FRANCE));
		city.setLongitude(cursor.getDouble(2));
		city.setLatitude(cursor.getDouble(3));
		return city;
	}

}
