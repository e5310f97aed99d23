/*
 * Supplies the app's bundled SQLite database. On first use, createDatabase lets SQLiteOpenHelper
 * create an empty network.db and then overwrites that file byte for byte with the asset of the
 * same name, so later queries read the prebuilt data. The public column and table constants are
 * the names other classes use to query it. onCreate builds an empty schema of seventeen tables,
 * seven of them day-numbered segment tables sharing one column list, and onUpgrade drops all
 * seventeen and calls onCreate again. createDatabase must run before the database is first read,
 * since it alone installs the asset copy.
 */
package fr.misavia.trans80.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NetworkSQLiteHelper extends SQLiteOpenHelper {
	
	/**
	 * Directory that holds the database file, ending in a slash so DATABASE_NAME can be appended;
	 * for example, a database path of <dir>/network.db gives <dir>/.
	 */
	private final String DB_PATH;
	
	public static final String COLUMN_PERIOD_CODE = "period_code";
	public static final String COLUMN_WEEK_DAY = "weekDay";
	public static final String COLUMN_PRICE_CODE = "price_code";
	public static final String COLUMN_COLOR_CODE = "color_code";
	public static final String COLUMN_ROUTE_ID = "route_id";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_STOP_ID = "stop_id";
	public static final String COLUMN_START = "start";
	public static final String COLUMN_STOP = "stop";
	public static final String COLUMN_DIRECTION_NAME = "direction";
	public static final String COLUMN_DURATION = "duration";
	public static final String COLUMN_TIME = "time";
	public static final String COLUMN_START_CITY = "start_city";
	public static final String COLUMN_DEST_CITY = "dest_city";
	public static final String COLUMN_SEGMENT_ID = "segmentId";
	public static final String COLUMN_AGE = "age";
	public static final String COLUMN_UNIT = "unit";
	public static final String COLUMN_PRICE = "price";
	public static final String COLUMN_CITY_NAME = "city_name";
	public static final String COLUMN_MIN_LONGITUDE = "min_longitude";
	public static final String COLUMN_MIN_LATITUDE = "min_latitude";
	public static final String COLUMN_MAX_LONGITUDE = "max_longitude";
	public static final String COLUMN_MAX_LATITUDE = "max_latitude";
	public static final String COLUMN_IDENTIFIER = "identifier";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_COLOR_CODES = "color_codes";
	public static final String COLUMN_LONGITUDE = "longitude";
	public static final String COLUMN_LATITUDE = "latitude";
	public static final String COLUMN_FREQUENCY = "frequency";

	public static final String TABLE_NETWORKS = "networks";
	public static final String TABLE_CITIES = "cities";
	public static final String TABLE_ROUTES = "routes";
	public static final String TABLE_DIRECTIONS = "directions";
	public static final String TABLE_STOPS = "stops";
	public static final String TABLE_PRICES = "prices";
	public static final String TABLE_ZONES = "zones";
	
	public static final String TABLE_SEGMENTS_DAY1 = "segments_day1";
	public static final String TABLE_SEGMENTS_DAY2 = "segments_day2";
	public static final String TABLE_SEGMENTS_DAY3 = "segments_day3";
	public static final String TABLE_SEGMENTS_DAY4 = "segments_day4";
	public static final String TABLE_SEGMENTS_DAY5 = "segments_day5";
	public static final String TABLE_SEGMENTS_DAY6 = "segments_day6";
	public static final String TABLE_SEGMENTS_DAY7 = "segments_day7";
	
	public static final String TABLE_SCHOLAR_CITIES = "scolar_cities";
	
	public static final String TABLE_MAP_CITIES = "map_cities";

	public static final String TABLE_BLACK_LIST = "black_list";

	/**
	 * Prefix of the segment tables: appending a day number 1 to 7 gives the names that onCreate
	 * creates, so 3 gives segments_day3.
	 */
	public static final String TABLE_SEGMENTS_BASENAME = "segments_day";
	
	/**
	 * The networks, cities, routes and directions tables each carry a bounding box as min and max
	 * longitude and latitude; SQLite gives a DOUBLE column REAL affinity.
	 */
	private static final String CREATE_NETWORKS_TABLE = "CREATE TABLE networks(" + 
			COLUMN_ID + " integer primary key autoincrement," +
			COLUMN_MIN_LONGITUDE + " DOUBLE," +
			COLUMN_MIN_LATITUDE + " DOUBLE," +
			COLUMN_MAX_LONGITUDE + " DOUBLE," +
			COLUMN_MAX_LATITUDE + " DOUBLE" +
			")";

	private static final String CREATE_CITIES_TABLE = "CREATE TABLE cities(" +
			COLUMN_ID + " integer primary key autoincrement," +
			COLUMN_MIN_LONGITUDE + " DOUBLE," +
			COLUMN_MIN_LATITUDE + " DOUBLE," +
			COLUMN_MAX_LONGITUDE + " DOUBLE," +
			COLUMN_MAX_LATITUDE + " DOUBLE," +
			COLUMN_NAME + " TEXT" +
			")";

	private static final String CREATE_ROUTES_TABLE = "CREATE TABLE routes(" +
			COLUMN_ID + " integer primary key autoincrement," +
			COLUMN_MIN_LONGITUDE + " DOUBLE," +
			COLUMN_MIN_LATITUDE + " DOUBLE," +
			COLUMN_MAX_LONGITUDE + " DOUBLE," +
			COLUMN_MAX_LATITUDE + " DOUBLE," +
			COLUMN_IDENTIFIER + " TEXT," +
			COLUMN_NAME + " TEXT," +
			COLUMN_COLOR_CODE + " TEXT" +
			")";
	
	private static final String CREATE_DIRECTIONS_TABLE = "CREATE TABLE directions(" + 
			COLUMN_ID + " integer primary key autoincrement," +
			COLUMN_MIN_LONGITUDE + " DOUBLE," +
			COLUMN_MIN_LATITUDE + " DOUBLE," +
			COLUMN_MAX_LONGITUDE + " DOUBLE," +
			COLUMN_MAX_LATITUDE + " DOUBLE," +
			COLUMN_CITY_NAME + " TEXT," +
			COLUMN_ROUTE_ID + " TEXT," +
			COLUMN_STOP_ID + " TEXT," +
			COLUMN_NAME + " TEXT" +
			")";
	
	private static final String CREATE_STOPS_TABLE = "CREATE TABLE stops(" +
			COLUMN_ID + " integer primary key autoincrement," +
			COLUMN_NAME + " TEXT," +
			COLUMN_CITY_NAME + " TEXT," +
			COLUMN_COLOR_CODES + " TEXT," +
			COLUMN_IDENTIFIER + " TEXT," +
			COLUMN_LONGITUDE + " DOUBLE," + COLUMN_LATITUDE + " DOUBLE" +
			")";
	
	private static final String CREATE_PRICES_TABLE = "CREATE TABLE prices(" +
			COLUMN_ID + " integer primary key autoincrement," +
			COLUMN_PRICE_CODE + " TEXT," +
			COLUMN_AGE + " TEXT," +
			COLUMN_UNIT + " TEXT," +
			COLUMN_PRICE + " DOUBLE" +
			")";
	
	/**
	 * price_code also appears in prices, so a zone between a start and a stop on a route can be
	 * matched to price rows through that value.
	 */
	private static final String CREATE_ZONES_TABLE = "CREATE TABLE zones(" +
			COLUMN_ID + " integer primary key autoincrement," +
			COLUMN_START + " TEXT," +
			COLUMN_STOP + " TEXT," +
			COLUMN_ROUTE_ID + " TEXT," +
			COLUMN_PRICE_CODE + " TEXT" +
			")";
	
	/**
	 * Column list without a table name, appended to each CREATE TABLE segments_dayN so all seven
	 * tables have identical columns. Under SQLite's type rules, LONG has NUMERIC affinity and INT
	 * has INTEGER affinity; both store whole numbers as integers.
	 */
	private static final String SEGMENTS_TABLE_STRUCT = 
			"(" + COLUMN_ID + " integer primary key autoincrement," +
			COLUMN_START + " TEXT," +
			COLUMN_STOP + " TEXT," +
			COLUMN_ROUTE_ID + " TEXT," +
			COLUMN_DIRECTION_NAME + " TEXT," + 
			COLUMN_START_CITY + " TEXT," +
			COLUMN_DEST_CITY + " TEXT," + 
			COLUMN_WEEK_DAY + " INTEGER," +
			COLUMN_TIME + " LONG," + 
			COLUMN_DURATION + " LONG," + 
			COLUMN_SEGMENT_ID + " TEXT," + 
			COLUMN_PERIOD_CODE + " INT" + ")";

	private static final String CREATE_SCHOLAR_CITIES_TABLE = 
			"CREATE TABLE scolar_cities(" + COLUMN_ID + " integer primary key autoincrement," +
					COLUMN_NAME + " TEXT" + ")";
	
	private static final String CREATE_BLACK_LIST_TABLE = 
			"CREATE TABLE black_list(" + COLUMN_ID + " integer primary key autoincrement," +
					COLUMN_START + " TEXT," +
					COLUMN_STOP + " TEXT," +
					COLUMN_ROUTE_ID + " TEXT" +
					")";

	private static final String CREATE_MAP_CITIES_TABLE = "CREATE TABLE map_cities(" +
					COLUMN_ID + " integer primary key autoincrement," +
					COLUMN_NAME + " TEXT," +
					COLUMN_LONGITUDE + " DOUBLE," +
					COLUMN_LATITUDE + " DOUBLE" +
					")";

	private static final String DATABASE_NAME = "network.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file; a higher value here
	 * makes it call onUpgrade, which drops and rebuilds every table.
	 */
	private static final int DATABASE_VERSION = 1;
	
    private final Context context; 
	
	/**
	 * Only records the context and the directory; SQLiteOpenHelper opens nothing until a database
	 * is requested.
	 */
	public NetworkSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		DB_PATH = context.getDatabasePath(DATABASE_NAME).getParent() + "/";
	}

   /**
    * Does nothing when a database at DB_PATH can already be opened; otherwise it installs the
    * asset copy. A failed copy is rethrown as an Error, which callers catching IOException will
    * not catch.
    */
   public void createDatabase() throws IOException{
      
        boolean dbExist = isDatabaseExist();
 
        if(dbExist){
            //do nothing - database already exist
        }else{
            
            //By calling this method and empty database will be created into the default system path
           //of your application so we are gonna be able to overwrite that database with our database.
        	SQLiteDatabase dummy = this.getReadableDatabase();
        	// Closing the connection opened above releases the file before copyDataBase overwrites
        	// it; that open also ran onCreate, whose empty tables the copy replaces.
        	dummy.close();
        	
            try {        
                // Runs only after the empty database exists, so the database directory is present
                // when FileOutputStream writes into it.
                copyDataBase();
            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        }
    }

	/**
	 * Each statement has its own try, so a CREATE TABLE that fails (for example because the table
	 * exists) is printed and the remaining tables are still created; no exception from execSQL
	 * leaves this method.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) { 
		try {
			database.execSQL(CREATE_NETWORKS_TABLE);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		try {
			database.execSQL(CREATE_CITIES_TABLE);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		try {
			database.execSQL(CREATE_ROUTES_TABLE);
		} catch (Exception exp) {
			exp.printStackTrace();
		} 
		try {
			database.execSQL(CREATE_DIRECTIONS_TABLE);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		try {	
			database.execSQL(CREATE_STOPS_TABLE);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		try {	
			database.execSQL(CREATE_PRICES_TABLE);
		} catch (Exception exp) {
			exp.printStackTrace();
		} 
		try {	
			database.execSQL(CREATE_ZONES_TABLE);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		try {	
			// Segment table names are built by concatenation here, not from the
			// TABLE_SEGMENTS_DAYn constants, so both spellings must stay equal.
			database.execSQL("CREATE TABLE segments_day1" + SEGMENTS_TABLE_STRUCT);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		try {	
			database.execSQL("CREATE TABLE segments_day2" + SEGMENTS_TABLE_STRUCT);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		try {	
			database.execSQL("CREATE TABLE segments_day3" + SEGMENTS_TABLE_STRUCT);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		try {	
			database.execSQL("CREATE TABLE segments_day4" + SEGMENTS_TABLE_STRUCT);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		try {	
			database.execSQL("CREATE TABLE segments_day5" + SEGMENTS_TABLE_STRUCT);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		try {	
			database.execSQL("CREATE TABLE segments_day6" + SEGMENTS_TABLE_STRUCT);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		try {	
			database.execSQL("CREATE TABLE segments_day7" + SEGMENTS_TABLE_STRUCT);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		
		try {	
			database.execSQL(CREATE_SCHOLAR_CITIES_TABLE);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		try {	
			database.execSQL(CREATE_MAP_CITIES_TABLE);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		try {	
			database.execSQL(CREATE_BLACK_LIST_TABLE);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
 
	/**
	 * Drops every table that onCreate creates, using IF EXISTS so a missing table is not an error,
	 * then rebuilds the empty schema; all stored rows are lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(NetworkSQLiteHelper.class.getName(), "Upgrading database from version " + oldVersion 
				+ " to " + newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS networks");
	    db.execSQL("DROP TABLE IF EXISTS cities");
	    db.execSQL("DROP TABLE IF EXISTS routes");
	    db.execSQL("DROP TABLE IF EXISTS directions");
	    db.execSQL("DROP TABLE IF EXISTS stops");
	    db.execSQL("DROP TABLE IF EXISTS prices");
	    db.execSQL("DROP TABLE IF EXISTS zones");
	    db.execSQL("DROP TABLE IF EXISTS segments_day1");
	    db.execSQL("DROP TABLE IF EXISTS segments_day2");
	    db.execSQL("DROP TABLE IF EXISTS segments_day3");
	    db.execSQL("DROP TABLE IF EXISTS segments_day4");
	    db.execSQL("DROP TABLE IF EXISTS segments_day5");
	    db.execSQL("DROP TABLE IF EXISTS segments_day6");
	    db.execSQL("DROP TABLE IF EXISTS segments_day7");
	    db.execSQL("DROP TABLE IF EXISTS scolar_cities");
	    db.execSQL("DROP TABLE IF EXISTS map_cities");
	    db.execSQL("DROP TABLE IF EXISTS black_list");
	    
	    onCreate(db);		
	}

    /**
     * Streams the asset named DATABASE_NAME over the file at DB_PATH + DATABASE_NAME in 1024-byte
     * chunks. read returns -1 at end of stream, which ends the loop. FileOutputStream truncates
     * the existing file, so the empty database made earlier is fully replaced.
     */
    private void copyDataBase() throws IOException{
    	
    	//Open your local db as the input stream
    	InputStream myInput = context.getAssets().open(DATABASE_NAME);
 
    	// Path to the just created empty db
    	String outFileName = DB_PATH + DATABASE_NAME;
 
    	OutputStream myOutput = new FileOutputStream(outFileName);
 
    	//transfer bytes from the inputfile to the outputfile
    	byte[] buffer = new byte[1024];
    	int length;
    	while ((length = myInput.read(buffer))>0){
    		myOutput.write(buffer, 0, length);
    	}
 
    	//Close the streams
    	myOutput.flush();
    	myOutput.close();
    	myInput.close();
    }
     
    /**
     * Counts the database as present only if it opens read-only. A missing or unopenable file
     * raises SQLiteException, checkDB stays null and the result is false; a successful open is
     * closed at once.
     */
    private boolean isDatabaseExist() {
    	SQLiteDatabase checkDB = null;
    	boolean ret = true;
    	try {
    		String myPath = DB_PATH + DATABASE_NAME;
    		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    	} catch(SQLiteException e){
    	}
    	if (checkDB != null) {
    		checkDB.close();
    	} else {
    		ret = false;
    	}
    	return ret;
    }
	
}
