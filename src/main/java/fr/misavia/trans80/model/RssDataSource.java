package fr.misavia.trans80.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import fr.misavia.trans80.model.feeds.RssItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Access to the stored feed items; open() must be called before any query.
 */
public class RssDataSource {

    // Database fields
    private SQLiteDatabase database;
    private RssSQLiteHelper dbHelper;
    private String[] allColumns = { RssSQLiteHelper.COLUMN_ID,
            RssSQLiteHelper.COLUMN_CATEGORY,
            RssSQLiteHelper.COLUMN_DESCRIPTION, RssSQLiteHelper.COLUMN_GUID,
            RssSQLiteHelper.COLUMN_LINK, RssSQLiteHelper.COLUMN_PUBDATE,
            RssSQLiteHelper.COLUMN_TITLE };

    public RssDataSource(Context context) {
        dbHelper = new RssSQLiteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Stores a new feed item into SQL table.
     * 
     * @param category
     *            the category of the item.
     * @param description
     *            the description of the item.
     * @param guid
     *            the guid of the item.
     * @param link
     *            the link of the item.
     * @param pubdate
     *            the publication date of the item.
     * @param title
     *            the title of the item.
     * 
     * @return the newly-created {@link RssItem} object.
     */
    public RssItem createItem(String category, String description, String guid,
            String link, Date pubdate, String title) {
        ContentValues values = new ContentValues();
        values.put(RssSQLiteHelper.COLUMN_CATEGORY, category);
        values.put(RssSQLiteHelper.COLUMN_DESCRIPTION, description);
        values.put(RssSQLiteHelper.COLUMN_GUID, guid);
        values.put(RssSQLiteHelper.COLUMN_LINK, link);
        // Stored as epoch milliseconds; pubdate must not be null.
        values.put(RssSQLiteHelper.COLUMN_PUBDATE, pubdate.getTime());
        values.put(RssSQLiteHelper.COLUMN_TITLE, title);
        long insertId = database.insert(RssSQLiteHelper.TABLE_FEEDS, null,
                values);
        // The row is read back by its new _id so the returned item carries it.
        Cursor cursor = database.query(RssSQLiteHelper.TABLE_FEEDS, allColumns,
                RssSQLiteHelper.COLUMN_ID + " = " + insertId, null, null, null,
                null);
        cursor.moveToFirst();
        RssItem newItem = cursorToItem(cursor);
        cursor.close();
        return newItem;
    }

    public RssItem getItemWithGuid(String guid) {
        // With null columns the cursor follows the table's column order, which CREATE_FEEDS_TABLE
        // keeps equal to allColumns, as cursorToItem requires.
        Cursor cursor = database.query(RssSQLiteHelper.TABLE_FEEDS, null,
                RssSQLiteHelper.COLUMN_GUID + "=?", new String[] { guid }, null,
                null, null, null);
        // Returns null when no stored item has this guid.
        RssItem result = null;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursorToItem(cursor);
            }
            cursor.close();
        }
        return result;
    }

    public void deleteItem(RssItem item) {
        long id = item.getId();
        database.delete(RssSQLiteHelper.TABLE_FEEDS,
                RssSQLiteHelper.COLUMN_ID + " = " + id, null);
    }

    public List<RssItem> getAllItem() {
        List<RssItem> items = new ArrayList<RssItem>();

        // Newest items first.
        Cursor cursor = database.query(RssSQLiteHelper.TABLE_FEEDS, allColumns,
                null, null, null, null, RssSQLiteHelper.COLUMN_PUBDATE
                        + " DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            RssItem item = cursorToItem(cursor);
            items.add(item);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return items;
    }

    /**
     * Builds a {@link RssItem} instance from fetched cursor.
     * 
     * @param cursor
     *            input result from SQL query.
     * @return the translated instance.
     * 
     */
    private RssItem cursorToItem(Cursor cursor) {
        RssItem item = new RssItem();
        item.setId(cursor.getLong(0));
        item.setCategory(cursor.getString(1));
        item.setDescription(cursor.getString(2));
        // The guid column fills the item's identifier.
        item.setIdentifier(cursor.getString(3));
        item.setLink(cursor.getString(4));
        // The stored milliseconds are turned back into a Date.
        item.setPubDate(new Date(cursor.getLong(5)));
        item.setTitle(cursor.getString(6));
        return item;
    }
}
