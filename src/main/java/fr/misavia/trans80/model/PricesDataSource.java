package fr.misavia.trans80.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to the prices table; open() must be called before any other method, and close() closes
 * the shared helper.
 */
public class PricesDataSource {
    // Database fields
    private SQLiteDatabase database;
    private NetworkSQLiteHelper dbHelper;
    private String[] allColumns = { "_id",
            "price_code",
            "age",
            "unit",
            "price" };

    public PricesDataSource(Context context) {
        dbHelper = new NetworkSQLiteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Stores a new price into SQL table.
     * 
     * @param priceCode
     *            the price code.
     * @param age
     *            the age category.
     * @param unit
     *            the price unit.
     * @param price
     *            the price value.
     * 
     * @return the newly-created {@link Price} instance.
     */
    public Price createPrice(String priceCode, String age, String unit,
            double price) {
        ContentValues values = new ContentValues();
        values.put("price_code", priceCode);
        values.put("age", age);
        values.put("unit", unit);
        values.put("price", price);
        // The row is read back by its new _id so the returned Price carries it; if the insert
        // fails, the query finds no row and reading the cursor throws.
        long insertId = database.insert("prices", null,
                values);
        Cursor cursor = database.query("prices",
                allColumns, "_id = " + insertId,
                null, null, null, null);
        cursor.moveToFirst();
        Price newPrice = cursorToPrice(cursor);
        cursor.close();
        return newPrice;
    }

    public void deletePrice(Price price) {
        long id = price.getId();
        database.delete("prices",
                "_id = " + id, null);
    }

    public List<Price> getAllPrices() {
        List<Price> prices = new ArrayList<Price>();

        Cursor cursor = database.query("prices",
                allColumns, null, null, null, null, null);

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Price price = cursorToPrice(cursor);
            prices.add(price);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return prices;
    }

    public List<Price> getPrices(Zone zone, String age) {
        List<Price> prices = new ArrayList<Price>();

        // Zone code and age are bound as arguments; results are sorted by ascending price.
        Cursor cursor = database.query("prices",
                allColumns, "price_code=? AND age=?",
                new String[] { zone.getPriceCode(), age }, null, null,
                "price");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Price price = cursorToPrice(cursor);
            prices.add(price);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return prices;
    }

    /**
     * Builds a {@link Price} instance from fetched cursor.
     * 
     * @param cursor
     *            input result from SQL query.
     * @return the translated instance.
     * 
     */
    private Price cursorToPrice(Cursor cursor) {
        // Indexes follow the order of allColumns; reordering that array means changing these
        // reads.
        Price price = new Price();
        price.setId(cursor.getLong(0));
        price.setPriceCode(cursor.getString(1));
        price.setAge(cursor.getString(2));
        price.setUnit(cursor.getString(3));
        price.setPrice(cursor.getDouble(4));
        return price;
    }
}
