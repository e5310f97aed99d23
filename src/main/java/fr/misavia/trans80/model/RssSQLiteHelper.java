/*
 * Creates and versions the SQLite file holding stored feed items in a single table. Android's open
 * helper calls onCreate when the file has no schema yet and onUpgrade when the stored version is
 * below DATABASE_VERSION, and upgrading empties the table.
 */
package fr.misavia.trans80.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Feeds stored as part of the application.
 * 
 * The unique identifier is an integer type.
 */
public class RssSQLiteHelper extends SQLiteOpenHelper {

    /** Feeds table name */
    public static final String TABLE_FEEDS = "feeds";

    /**
     * Autoincrement primary key; the data source reads it as column 0 and deletes by it.
     */
    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_CATEGORY = "category";
    public static final String COLUMN_DESCRIPTION = "decription";
    public static final String COLUMN_GUID = "guid";
    public static final String COLUMN_LINK = "link";
    public static final String COLUMN_PUBDATE = "pubdate";
    public static final String COLUMN_TITLE = "title";

    private static final String DATABASE_NAME = "rss.db";
    /**
     * Raising this number makes the next open run onUpgrade, which wipes every stored feed item.
     */
    private static final int DATABASE_VERSION = 2;

    // Database creation SQL statement
    private static final String CREATE_FEEDS_TABLE = "CREATE TABLE "
            + TABLE_FEEDS + "(" + COLUMN_ID
            + " integer primary key autoincrement," + COLUMN_CATEGORY
            + " TEXT," + COLUMN_DESCRIPTION + " TEXT," + COLUMN_GUID + " TEXT,"
            + COLUMN_LINK + " TEXT," + COLUMN_PUBDATE + " LONG,"
            + COLUMN_TITLE + " TEXT)";

    public RssSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_FEEDS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(NetworkSQLiteHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // IF EXISTS lets the drop succeed even when the table is absent, and onCreate then
        // restores the same schema.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FEEDS);
        onCreate(db);
    }

}
