/*
 * Reads and writes rows of the stops table through an SQLiteDatabase obtained from
 * NetworkSQLiteHelper, and builds Google Maps markers directly from stop rows. open must run
 * before any other call, and close releases the helper. Rows become Stop objects by column
 * position in cursorToStop. Marker queries go through markerColumns and cursorToMarker, which
 * draws the same kind of pie icon as Stop but at a fixed size. The context is kept for loading the
 * stop drawable.
 */
package fr.misavia.trans80.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import fr.misavia.trans80.R;

import java.util.ArrayList;
import java.util.List;

public class StopsDataSource {

	 // Database fields
	  private SQLiteDatabase database;
	  private NetworkSQLiteHelper dbHelper;
	  /**
	   * Needed by cursorToMarker to load the stop drawable from resources.
	   */
	  private Context context;
	  
	  /**
	   * Order must match the positions cursorToStop reads; queries that pass null for the columns
	   * rely on the stops table having this same order.
	   */
	  private String[] allColumns = { 
			  "_id",
			  "name",
			  "city_name",
			  "color_codes",
			  "identifier",
			  "longitude",
			  "latitude"
	  };

	 /**
	  * cursorToMarker reads these by position: 0 name, 1 city, 2 colors, 3 longitude, 4 latitude.
	  */
	 private String[] markerColumns = { 
			  "name",
			  "city_name",
			  "color_codes",
			  "longitude",
			  "latitude"
	  };
	  
	  public StopsDataSource(Context context) {
		    dbHelper = new NetworkSQLiteHelper(context);
			this.context = context;
	  }
	  
	  public void open() throws SQLException {
		    database = dbHelper.getWritableDatabase();
	  }

	  public void close() {
		    dbHelper.close();
	  }
	  
	  /**
	   * Inserts a row and reads it back by the returned rowid, so the Stop has its generated _id.
	   */
	  public Stop createStop(String name, String cityName, String colorCodes, String identifier, double longitude, double latitude) {
		    ContentValues values = new ContentValues();
		    values.put("name", name);
		    values.put("city_name", cityName);
		    values.put("color_codes", colorCodes);
		    values.put("identifier", identifier);
		    values.put("longitude", longitude);
		    values.put("latitude", latitude);
		    
		    long insertId = database.insert("stops", null,
		        values);
		    Cursor cursor = database.query("stops",
		        allColumns, "_id = " + insertId, null,
		        null, null, null);
		    cursor.moveToFirst();
		    Stop newStop = cursorToStop(cursor);
		    cursor.close();
		    return newStop;
	  }
	  
	  /**
	   * Overwrites every column except _id in the row whose _id equals stop.getId().
	   */
	  public void updateStop(Stop stop) {
		    ContentValues values = new ContentValues();

		    values.put("name", stop.getName());
		    values.put("city_name", stop.getCityName());
		    values.put("color_codes", stop.getColorCodes());
		    values.put("identifier", stop.getIdentifier());
		    values.put("longitude", stop.getLongitude());
		    values.put("latitude", stop.getLatitude());
		    
		    database.update("stops", values, "_id=" + stop.getId(), null);
	  }
	  
	  /**
	   * Returns the first matching stop, or null when no row has this identifier.
	   */
	  public Stop getStopWithIdentifier(String identifier) {
		  Cursor cursor = database.query("stops", null, "identifier=?", new String[] { identifier }, null, null, null, null);
		  Stop stop = null;
		  
		  if (cursor != null && cursor.getCount() > 0) {
			  cursor.moveToFirst();
		      stop = cursorToStop(cursor);
		  }
		  if( cursor != null) {
			  cursor.close();
		  }
		  
		  return stop;
	  }
	  
	  /**
	   * Removes the row by _id alone; the Stop object passed in is left as it was.
	   */
	  public void deleteStop(Stop stop) {
		    long id = stop.getId();
		  
		    database.delete("stops", "_id"
		        + " = " + id, null);
	  }
	  
	  public List<Stop> getAllStops() {
		    List<Stop> stops = new ArrayList<Stop>();
	    
		    Cursor cursor = database.query("stops", allColumns, null, null, null, null, null);
	    
		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) {
		      Stop stop = cursorToStop(cursor);
		      stops.add(stop);
		      cursor.moveToNext();
		    }
		    // make sure to close the cursor
		    cursor.close();
		    return stops;
	  }
	  
	  /**
	   * Exact match on city_name, bound as an argument; a city with no stops yields an empty list.
	   */
	  public List<Stop> getStopsWithCityName(String cityName) {
		    List<Stop> stops = new ArrayList<Stop>();
	    
		    Cursor cursor = database.query("stops", null, "city_name=?", 
		    							   new String[] { cityName  }, null, null, null, null);
		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) {
		      Stop stop = cursorToStop(cursor);
		      stops.add(stop);
		      cursor.moveToNext();
		    }
		    // make sure to close the cursor
		    cursor.close();
		    return stops;
	  }
	  
	  public List<Stop> getStopsForRegion(VisibleRegion visRegion) {
	    List<Stop> stops = new ArrayList<Stop>();
	  
	    // Keeps stops inside the visible region's bounding box, southwest to northeast corners
	    // inclusive, and asks for at most 50 rows. With no ORDER BY, which 50 come back is up to
	    // SQLite.
	    Cursor cursor = database.query("stops", null, "longitude>=" + visRegion.latLngBounds.southwest.longitude + " AND " +
	    							   "latitude>=" + visRegion.latLngBounds.southwest.latitude + " AND " +
	    							   "longitude<=" + visRegion.latLngBounds.northeast.longitude + " AND " +
	    							   "latitude<=" + visRegion.latLngBounds.northeast.latitude, 
	    							   null, null, null, null, "50");
	    											  
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	      Stop stop = cursorToStop(cursor);
	      stops.add(stop);
	      cursor.moveToNext();
	    }
	    // make sure to close the cursor
	    cursor.close();
	    return stops;
  }	  
	  
	  /**
	   * Builds one marker per stop row, reading only markerColumns.
	   */
	  public List<MarkerOptions> getAllStopMarkers() {
	    List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	    
	    Cursor cursor = database.query("stops", markerColumns, null, null, null, null, null);
	 
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	      MarkerOptions marker = cursorToMarker(cursor);
	      markers.add(marker);
	      cursor.moveToNext();
	    }
	    // make sure to close the cursor
	    cursor.close();
	    
	    return markers;
	  }
	  
	  private Stop cursorToStop(Cursor cursor) {
		    Stop stop = new Stop();
		    stop.setId(cursor.getLong(0));
		    stop.setName(cursor.getString(1));
		    stop.setCityName(cursor.getString(2));
		    stop.setColorCodes(cursor.getString(3));
		    stop.setIdentifier(cursor.getString(4));
		    stop.setLongitude(cursor.getDouble(5));
		    stop.setLatitude(cursor.getDouble(6));
		    
		    return stop;
	  }
	  
	  /**
	   * Unlike Stop.getMarkerBitmap, the icon here is a fixed 25 by 25 pixels with the pie drawn
	   * in the square from 5 to 20, whatever the screen density.
	   */
	  private MarkerOptions cursorToMarker(Cursor cursor) {
		   Bitmap bmp = Bitmap.createBitmap(25, 25, Bitmap.Config.ARGB_8888); 
		   Canvas canvas = new Canvas(bmp); 	       	       
		   
		   Drawable backImage = context.getResources().getDrawable(R.drawable.stop);
		   backImage.setBounds(canvas.getClipBounds());
		   backImage.draw(canvas);
		       		   
		   // An empty color string leaves only the background drawable.
		   if(cursor.getString(2).length() > 0) {
		       String colors[] = cursor.getString(2).split(",");
		    	   
		       float angle = 0;
		       float incr = 360 / (float)colors.length;
		    	   
		       for (String colorCode : colors) {	    	    	    		   
		    	   Paint p = new Paint(); 
		    	   p.setColor(Color.parseColor(colorCode));
		    	   canvas.drawArc(new RectF(5, 5, 20, 20), angle, incr, true, p);	
		    	   angle += incr;
		       }
		   }
	    			   	
		   // LatLng takes latitude first, so column 4 (latitude) is passed before column 3
		   // (longitude).
		   LatLng point = new LatLng(cursor.getDouble(4), cursor.getDouble(3));
		   
		   return   new MarkerOptions()
		   			.anchor(0.5f, 0.5f)
		   			.position(point)
		   			.title(cursor.getString(0))
		   			.snippet(cursor.getString(1))
		   			.icon(BitmapDescriptorFactory.fromBitmap(bmp));
	  }	  
}
