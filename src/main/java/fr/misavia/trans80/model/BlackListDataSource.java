/*
 * Keeps a table of blacklisted start/stop/route triples. open() connects to the database and loads
 * every "black_list" row into an in-memory map, and createBlackListItem adds rows. Keys have the
 * form start_stop_route, which is the same format BlackListManager builds from its CSV file.
 * open() must run before createBlackListItem, because it is what assigns the database.
 */
package fr.misavia.trans80.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public class BlackListDataSource {
	// Database fields
	private HashMap<String, Boolean> blackList = new HashMap<String, Boolean>();
	private SQLiteDatabase database;
	private NetworkSQLiteHelper dbHelper;
	private String[] allColumns = { "_id", "start", "stop", "route_id" };

	public BlackListDataSource(Context context) {
		dbHelper = new NetworkSQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
		Cursor cursor = database.query("black_list", allColumns, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String routeId = cursor.getString(3);
			// One-character route ids are padded to two characters, so a row (A, B, "5") is stored
			// under the key "A_B_05".
			if (routeId.length() == 1)
				routeId = "0" + routeId;

			String key = cursor.getString(1) + "_" + cursor.getString(2) + "_" + routeId;
			blackList.put(key, true);
			cursor.moveToNext();
		}
		cursor.close();
	}

	public void close() {
		dbHelper.close();
	}


	public long createBlackListItem(String start, String stop, String routeId) {
		ContentValues values = new ContentValues();
		values.put("start", start);
		values.put("stop", stop);
		values.put("route_id", routeId);
		return database.insert("black_list", null, values);
	}

}
