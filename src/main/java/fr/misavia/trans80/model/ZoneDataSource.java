package fr.misavia.trans80.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ZoneDataSource
{
	// Database fields
	private SQLiteDatabase database;
	private NetworkSQLiteHelper dbHelper;
	private String[] allColumns = { "_id", "start",
	"stop", "route_id", "price_code" };

	public ZoneDataSource(Context context)
	{
		dbHelper = new NetworkSQLiteHelper(context);
	}

	public void open() throws SQLException
	{
		database = dbHelper.getWritableDatabase();
	}

	public void close()
	{
		dbHelper.close();
	}

	public Zone createZone(String startStopId, String stopId, String routeId, String priceCode)
	{
		ContentValues values = new ContentValues();
		values.put("start", startStopId);
		values.put("stop", stopId);
		values.put("route_id", routeId);
		values.put("price_code", priceCode);

		long insertId = database.insert("zones", null, values);
		Cursor cursor = database.query("zones",
				allColumns, "_id = " + insertId, null,
				null, null, null);
		cursor.moveToFirst();
		Zone newZone = cursorToZone(cursor);
		cursor.close();
		return newZone;
	}

	public void deleteZone(Zone zone)
	{
		long id = zone.getId();
		database.delete("zones", "_id"
				+ " = " + id, null);
	}

	public List<Zone> getAllZones()
	{
		List<Zone> zones = new ArrayList<Zone>();

		Cursor cursor = database.query("zones",
				allColumns, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			Zone zone = cursorToZone(cursor);
			zones.add(zone);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return zones;
	}

	/**
	 * Returns the zone that contains the given routeId
	 * @param routeId The line number
	 * @param startStopId The identifier of the stop the user is obarding.
	 * @param endStopId The identifier of the stop the user will get off.
	 * @return The correspondant zone or null if no zone was found
	 */
	public Zone getZone(String routeId, String startStopId, String endStopId)
	{
		Cursor cursor = database.query("zones", allColumns,
				"route_id=? AND "
				+"start=? AND "
				+"stop=?",
				new String[] { routeId, startStopId, endStopId }, null, null, null);
		
		cursor.moveToFirst();
		Zone zone = null;
		if(!cursor.isAfterLast())
			zone = cursorToZone(cursor);
		// Make sure to close the cursor
		cursor.close();
		return zone;
	}

	private Zone cursorToZone(Cursor cursor)
	{
		Zone zone = new Zone();
		zone.setId(cursor.getLong(0));
		zone.setStartStopId(cursor.getString(1));
		zone.setEndStopId(cursor.getString(2));
		zone.setRouteId(cursor.getString(3));
		zone.setPriceCode(cursor.getString(4));
		return zone;
	}
}
