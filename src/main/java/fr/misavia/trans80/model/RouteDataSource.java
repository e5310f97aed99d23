package fr.misavia.trans80.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to the routes table, which stores each route's bounding box, identifier, name and color.
 */
public class RouteDataSource {
    // Database fields
    private SQLiteDatabase database;
    private NetworkSQLiteHelper dbHelper;
    private String[] allColumns = { "_id",
            "min_longitude",
            "min_latitude",
            "max_longitude",
            "max_latitude",
            "identifier",
            "name",
            "color_code" };

    public RouteDataSource(Context context) {
        dbHelper = new NetworkSQLiteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Stores a new route into SQL table.
     * 
     * @param minLongitude
     *            the minimum longitude of the line.
     * @param minLatitude
     *            the minimum latitude of the line.
     * @param maxLongitude
     *            the maximum longitude of the line.
     * @param maxLatitude
     *            the maximum latitude of the line.
     * @param identifier
     *            the route unique identifier.
     * @param name
     *            the route name.
     * @param colorCode
     *            the route color in hexadecimal format.
     * 
     * @return the newly-created {@link Route} instance.
     */
    public Route createRoute(double minLongitude, double minLatitude, double maxLongitude, double maxLatitude,
                             String identifier, String name, String colorCode) {
        ContentValues values = new ContentValues();
        values.put("min_longitude", minLongitude);
        values.put("min_latitude", minLatitude);
        values.put("max_longitude", maxLongitude);
        values.put("max_latitude", maxLatitude);
        values.put("identifier", identifier);
        values.put("name", name);
        values.put("color_code", colorCode);
        long insertId = database.insert("routes", null,
                values);
        // The row is read back by its new _id so the returned Route carries it; a failed insert
        // leaves no row to read.
        Cursor cursor = database.query("routes",
                allColumns, "_id = " + insertId,
                null, null, null, null);
        cursor.moveToFirst();
        Route newRoute = cursorToRoute(cursor);
        cursor.close();
        return newRoute;
    }
    
    /**
     * Returns null when no row has this _id.
     */
    public Route getRouteWithId(int routeId) {
        Cursor cursor = database.query("routes", allColumns, 
                        "_id" 
                        + " = " + routeId,
                        null, null, null, null);
        Route result = null;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursorToRoute(cursor);
            }
            cursor.close();
        }
        
        return result;
    }
    
    public Route getRouteWithIdentifier(String identifier) {
        // With null columns the cursor holds every table column in table order, and cursorToRoute
        // reads by position, so the table's column order must match allColumns.
        Cursor cursor = database.query("routes", null, 
                        "identifier=?",
                        new String[] { identifier },
                        null, null, null, null);
        Route result = null;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursorToRoute(cursor);
            }
            cursor.close();
        }
        
        return result;
    }
    
    /**
     * Every field is overwritten on the row matching route.getId().
     */
    public void updateRoute(Route route) {
        ContentValues values = new ContentValues();
        values.put("min_longitude", route.getMinLongitude());
        values.put("min_latitude", route.getMinLatitude());
        values.put("max_longitude", route.getMaxLongitude());
        values.put("max_latitude", route.getMaxLatitude());
        values.put("identifier", route.getIdentifier());
        values.put("name", route.getName());
        values.put("color_code", route.getColorCode());
        database.update("routes", values, 
                "_id" 
                + "=" + route.getId(), null);
    }

    public void deleteRoute(Route route) {
        long id = route.getId();
        database.delete("routes",
                "_id = " + id, null);
    }

    /**
     * Searches for particular route identifier containing search key word.
     * 
     * @param keyword
     *            the search key word.
     * @return all routes that match, ordered by route identifier.
     */
    public List<Route> getRoutesWithKeyword(String keyword) {
        List<Route> routes = new ArrayList<Route>();

        // The keyword may match anywhere in the identifier; any % or _ it contains acts as a LIKE
        // wildcard. Results are sorted by identifier.
        Cursor cursor = database.query("routes",
                null, "identifier like ?",
                new String[] { "%" + keyword + "%" }, null, null,
                "identifier", null);

        // An empty result skips the loop and returns an empty list.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Route route = cursorToRoute(cursor);
            routes.add(route);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return routes;
    }

    public List<Route> getAllRoutes() {
        List<Route> routes = new ArrayList<Route>();

        Cursor cursor = database.query("routes",
                allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Route route = cursorToRoute(cursor);
            routes.add(route);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return routes;
    }

    /**
     * Builds a {@link Route} instance from fetched cursor.
     * 
     * @param cursor
     *            input result from SQL query.
     * @return the translated instance.
     * 
     */
    private Route cursorToRoute(Cursor cursor) {
        // Indexes follow allColumns; callers passing null columns depend on the table having the
        // same order.
        Route route = new Route();
        route.setId(cursor.getLong(0));
        route.setMinLongitude(cursor.getDouble(1));
        route.setMinLatitude(cursor.getDouble(2));
        route.setMaxLongitude(cursor.getDouble(3));
        route.setMaxLatitude(cursor.getDouble(4));
        route.setIdentifier(cursor.getString(5));
        route.setName(cursor.getString(6));
        route.setColorCode(cursor.getString(7));
        return route;
    }
}
