/*
 * Stores network bounding boxes (min and max longitude and latitude) in the "networks" table.
 * Create, update, delete and listing go through one SQLiteDatabase obtained in open(), and every
 * row read back is mapped by cursorToNetwork. open() must run before any other call.
 */
package fr.misavia.trans80.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class NetworkDataSource {
	// Database fields
	  private SQLiteDatabase database;
	  private NetworkSQLiteHelper dbHelper;
	  private String[] allColumns = { "_id", "min_longitude", "min_latitude", 
			  							"max_longitude", "max_latitude" };

	  public NetworkDataSource(Context context) {
	    dbHelper = new NetworkSQLiteHelper(context);
	  }

	  public void open() throws SQLException {
	    database = dbHelper.getWritableDatabase();
	  }

	  public void close() {
	    dbHelper.close();
	  }

	  public Network createNetwork(double minLongitude, double minLatitude, double maxLongitude, double maxLatitude) {
	    ContentValues values = new ContentValues();
	    values.put("min_longitude", minLongitude);
	    values.put("min_latitude", minLatitude);
	    values.put("max_longitude", maxLongitude);
	    values.put("max_latitude", maxLatitude);
	    
	    // After the insert, the row is queried back by its new _id so the returned Network carries
	    // the database-assigned id.
	    long insertId = database.insert("networks", null, values);
	    
	    Cursor cursor = database.query("networks", allColumns, "_id = " + insertId, null, null, null, null);
	    cursor.moveToFirst();
	    Network network = cursorToNetwork(cursor);
	    cursor.close();
	    return network;
	  }

	  public void updateNetwork(Network network) {
		ContentValues values = new ContentValues();
		values.put("min_longitude", network.getMinLongitude());
		values.put("min_latitude", network.getMinLatitude());
		values.put("max_longitude", network.getMaxLongitude());
		values.put("max_latitude", network.getMaxLatitude());
		// The update is keyed only by network.getId(), and all four bounds are overwritten.
		database.update("networks", values, "_id=" + network.getId(), null);
	  }

	  public void deleteNetwork(Network network) {
	    long id = network.getId();
	    database.delete("networks", "_id = " + id, null);
	  }

	  public List<Network> getAllNetworks() {
	    List<Network> networks = new ArrayList<Network>();
	    // Passing no selection returns every network, in the order the table gives them.
	    Cursor cursor = database.query("networks", allColumns, null, null, null, null, null);

	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	Network network = cursorToNetwork(cursor);
	    	networks.add(network);
	    	cursor.moveToNext();
	    }
	    
	    cursor.close();
	    return networks;
	  }

	  /**
	   * The cursor must already be on a row. Columns are read by position following allColumns,
	   * from _id at 0 to max_latitude at 4.
	   */
	  private Network cursorToNetwork(Cursor cursor) {
		Network network = new Network();
		network.setId(cursor.getLong(0));
		network.setMinLongitude(cursor.getDouble(1));
		network.setMinLatitude(cursor.getDouble(2));
		network.setMaxLongitude(cursor.getDouble(3));
		network.setMaxLatitude(cursor.getDouble(4));
	    return network;
	  }
}
