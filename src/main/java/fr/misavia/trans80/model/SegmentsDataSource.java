/*
 * Stores and queries timetable segments, one leg between two stops on a route, in a separate
 * SQLite table per weekday (segments_day1 to segments_day7). open must be called first to get the
 * database from NetworkSQLiteHelper, and close releases it. createSegment inserts a leg, and the
 * query methods return direct legs or two- and three-leg chains linked by stop and time. Each
 * result row is mapped back to Segment objects by column position through cursorToSegment.
 * createIndexes adds the per-table indexes that those queries filter, join and sort on.
 */
package fr.misavia.trans80.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class SegmentsDataSource {

	 // Database fields
	  private SQLiteDatabase database;
	  private NetworkSQLiteHelper dbHelper;
	  
	  /**
	   * Order matters: cursorToSegment reads values by position, so this list of 12 and each
	   * weekday table's own column order, which SELECT * returns, must stay the same.
	   */
	  private String[] allColumns = { 
			  "_id",
			  "start",
			  "stop",
			  "route_id",
			  "direction",
			  "start_city",
			  "dest_city",
			  "weekDay",
			  "time",
			  "duration",
			  "segmentId",
			  "period_code"
	   };
	   
	  public SegmentsDataSource(Context context) {
		    dbHelper = new NetworkSQLiteHelper(context);
	  }
	  
	  /**
	   * Must run before any other method, since every insert and query goes through the database
	   * it sets.
	   */
	  public void open() throws SQLException {
		    database = dbHelper.getWritableDatabase();
	  }

	  public void close() {
		    dbHelper.close();
	  }
	  
	  /**
	   * Inserts into the table for weekDay, then queries the row back by the rowid that insert
	   * returned, so the Segment carries its generated _id.
	   */
	  public Segment createSegment(String start, String stop, String route_id, String direction, 
			  String startCity, String destCity, int weekDay, long time, long duration, String segmentId, int period_code) {
		    ContentValues values = new ContentValues();
		    values.put("start", start);
		    values.put("stop", stop);
		    values.put("route_id", route_id);
		    values.put("direction", direction);
		    values.put("start_city", startCity);
		    values.put("dest_city", destCity);
		    values.put("weekDay",  weekDay);
		    values.put("time", time);
		    values.put("duration", duration);
		    values.put("segmentId", segmentId);
		    values.put("period_code", period_code);
		    long insertId = database.insert(tableNameForWeekDay(weekDay), null,
		        values);
		    Cursor cursor = database.query(tableNameForWeekDay(weekDay),
		        allColumns, "_id = " + insertId, null,
		        null, null, null);
		    cursor.moveToFirst();
		    Segment newSegment = cursorToSegment(cursor, 0);
		    cursor.close();
		    return newSegment;
	  }
	 
	  /**
	   * Returns the departures of one route between two given stops on a weekday, earliest first;
	   * the three strings are bound as ? arguments.
	   */
	  public List<Segment> getSegments(String start, String stop, String route_id, int weekday) {
		    List<Segment> segments = new ArrayList<Segment>();
	    
		    Cursor cursor = database.rawQuery("SELECT * FROM " + tableNameForWeekDay(weekday) + " WHERE " + 
		    								  "start = ? AND " +
		    								  "stop = ? AND " +
		    								  "route_id = ? ORDER BY " +
		    								  "time", new String[] { start, stop, route_id });

		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) {
		      Segment segment = cursorToSegment(cursor, 0);
		      segments.add(segment);
		      cursor.moveToNext();
		    }
		    // Make sure to close the cursor
		    cursor.close();
		    return segments;
	  }
	  
	  /**
	   * Returns segments that go straight from startCity to destCity and leave at or after
	   * startTime, earliest first.
	   */
	  public List<Segment> getDirectSegments(String startCity, String destCity, int weekday, long startTime) {
		    List<Segment> segments = new ArrayList<Segment>();
	    
		    // startTime is appended to the SQL text as a number, while the two city names are
		    // bound as arguments.
		    Cursor cursor = database.rawQuery("SELECT * FROM " + tableNameForWeekDay(weekday) + " WHERE " + 
		    								  "start_city = ? AND " +
		    								  "dest_city = ? AND " +
		    								  "time >= " + startTime + " ORDER BY " +
		    								  "time", new String[] { startCity, destCity});

		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) {
		      Segment segment = cursorToSegment(cursor, 0);
		      segments.add(segment);
		      cursor.moveToNext();
		    }
		    // Make sure to close the cursor
		    cursor.close();
		    return segments;
	  }
	  
	  /**
	   * Returns two-leg routes. The first leg leaves startCity at or after startTime. The second
	   * leg starts at the stop where the first one ends and leaves no earlier than the first
	   * arrives (time + duration). Each inner list is [first, second].
	   */
	  public List<List<Segment>> getSegmentsWithCommonStop(String startCity, String destCity, int weekday, long startTime) {
		    List<List<Segment>> segments = new ArrayList<List<Segment>> ();
	    	    
		    // Self-join of the weekday table: SELECT * returns the 12 columns of s1 followed by
		    // those of s2, which is why the second leg is read at offset 1. Example: a first leg
		    // with time 480 and duration 30 admits second legs from its stop leaving at 510 or
		    // later.
		    Cursor cursor = database.rawQuery("SELECT * FROM " + 
		    								  tableNameForWeekDay(weekday) + " AS s1, " + tableNameForWeekDay(weekday) + " AS s2" +
		    								  " WHERE s1.time >= " + startTime +
		    								  " AND s1.time + s1.duration <= s2.time" + 
		    								  " AND s1.start_city = ? AND s2.dest_city = ? " +
		    								  "AND s1.stop = s2.start" +
		    								  " ORDER BY s1.time", new String[] { startCity, destCity});

		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) {
		        List<Segment> route = new ArrayList<Segment>();
		        route.add(cursorToSegment(cursor, 0));
		        route.add(cursorToSegment(cursor, 1));
		        
		        segments.add(route);
		        cursor.moveToNext();
		    }
		    // Make sure to close the cursor
		    cursor.close();
		    return segments;
	  }
	  
	  /**
	   * Returns three-leg routes on the weekday's table. The first leg leaves startCity at or
	   * after startTime and the third ends in destCity. Each leg starts at the previous leg's stop
	   * and leaves no earlier than that leg arrives. GROUP BY s1.time, s2.time keeps one row per
	   * pair of first and second departure times, with the remaining columns taken from one row of
	   * that group.
	   */
	  public List<List<Segment>> getSegmentsWithCommonSegment(String startCity, String destCity, int weekday, long startTime) {
		    List<List<Segment>> segments = new ArrayList<List<Segment>> ();
	    	    
		    Cursor cursor = database.rawQuery("SELECT * FROM " + 
		    								  tableNameForWeekDay(weekday)  + " AS s1" + " JOIN " +
		    								  tableNameForWeekDay(weekday)  + " AS s2 ON " +
		    								 "(s1.start_city = ?) AND (s1.stop = s2.start) JOIN " +
		    								 tableNameForWeekDay(weekday)  + " AS s3 ON (s3.dest_city = ?)" + " AND (s2.stop = s3.start)" +
		    								  " WHERE s1.time >= " + startTime +
		    								  " AND (s1.time + s1.duration) <= s2.time" + 
		    								  " AND (s2.time + s2.duration) <= s3.time" +
		    								  " GROUP BY s1.time, s2.time", new String[] { startCity, destCity});

		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) {
		        List<Segment> route = new ArrayList<Segment>();
		        // Offsets 0, 1 and 2 read s1, s2 and s3 from column blocks 0–11, 12–23 and 24–35.
		        route.add(cursorToSegment(cursor, 0));
		        route.add(cursorToSegment(cursor, 1));
		        route.add(cursorToSegment(cursor, 2));
		        
		        segments.add(route);
		        cursor.moveToNext();
		    }
		    // Make sure to close the cursor
		    cursor.close();
		    return segments;
	 }
	  
	  // Reads the segment of the given table (s1, s2, ...) from a joined row
	  private Segment cursorToSegment(Cursor cursor, int from) {
		  	// from picks a block of allColumns.length columns: from = 2 gives offset 24, so the
		  	// time of s3 is read at column 32.
		  	from *= allColumns.length;

		  	Segment segment = new Segment();
		    segment.setId(cursor.getLong(from + 0));
		    segment.setStartStopId(cursor.getString(from + 1));
		    segment.setEndStopId(cursor.getString(from + 2));
		    segment.setRouteId(cursor.getString(from + 3));
		    segment.setDirectionName(cursor.getString(from + 4));
		    segment.setFromCityName(cursor.getString(from + 5));
		    segment.setToCityName(cursor.getString(from + 6));
		    segment.setWeekDay(cursor.getInt(from + 7));
		    segment.setTime(cursor.getLong(from + 8));
		    segment.setDuration(cursor.getLong(from + 9));
		    segment.setSegmentId(cursor.getString(from + 10));
		    segment.setPeriodCode(cursor.getInt(from + 11));
		    
		    return segment;
	  }
	  
	  /**
	   * Each weekday has its own table; weekday 3 gives segments_day3, and createIndexes covers
	   * days 1 to 7.
	   */
	  private String tableNameForWeekDay(int weekday) {
		  return "segments_day" + weekday;
	  }
	  
	  /**
	   * Builds an OR of inclusive period_code ranges, prefixed with tableName when it is
	   * non-empty. Example: ranges (1,3) and (5,6) with "s1" give ((s1.period_code >= 1 AND
	   * s1.period_code <= 3) OR (s1.period_code >= 5 AND s1.period_code <= 6)).
	   */
	  private String buildPeriodQuery(List<Pair<Integer, Integer>> validPeriods, String tableName) {
		  String table = "";
		  
		  if(tableName.length() > 0) {
			  table = tableName + ".";
		  }
		  
		  String code = "";
		  for(Pair<Integer, Integer> period : validPeriods) {
			  if(code.length() == 0) {
				  code += "(" + table + "period_code >= " + period.first +
		  		   " AND " + table + "period_code <= " + period.second + ")";
			  } else {
				  code += " OR (" + table + "period_code >= " + period.first + 
						  " AND "  + table + "period_code <= " + period.second + ")";
			  }
		  }
		  
		  // The outer parentheses keep the OR group intact when it is combined with other
		  // conditions by AND, which binds tighter than OR in SQL.
		  code = "(" + code + ")";
		  
		  return code;
	  }
	  
	  /**
	   * For each of the seven weekday tables, adds indexes on start_city, dest_city, time and
	   * (start, stop), the columns the queries above filter, join or sort on. The statements have
	   * no IF NOT EXISTS, so a second call on the same database fails on the existing index names.
	   */
	  public void createIndexes() {
		  for (int i = 1; i < 8; i++) {
			  database.execSQL("CREATE INDEX \"main\".\"idx_a_sd" + i + "\" ON \"segments_day" + i + "\" (\"start_city\" ASC)");
			  database.execSQL("CREATE INDEX \"main\".\"idx_b_sd" + i + "\" ON \"segments_day" + i + "\" (\"dest_city\" ASC)");
			  database.execSQL("CREATE INDEX \"main\".\"idx_c_sd" + i + "\" ON \"segments_day" + i + "\" (\"time\" ASC)");
			  database.execSQL("CREATE INDEX \"main\".\"idx_d_sd" + i + "\" ON \"segments_day" + i + "\" (\"start\" ASC, \"stop\" ASC)");
		  }
	  }
}
