/*
 * Reads and writes the "directions" table, where each row ties a route, a stop, a city name and a
 * named direction to a bounding box. CRUD methods map rows through cursorToDirection. Lookup
 * methods collect distinct route or stop ids and resolve them through a freshly opened
 * RouteDataSource or StopsDataSource. The self-join queries build PathRouteSegment values for
 * finding routes between two cities. open() must be called before any other method.
 */
package fr.misavia.trans80.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import fr.misavia.trans80.model.pathfinding.PathRouteSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DirectionDataSource {
	// Database fields
	private SQLiteDatabase database;
	private NetworkSQLiteHelper dbHelper;
	Context context;
	/**
	 * cursorToDirection reads columns by position in this order, from _id at 0 to name at 8.
	 */
	private String[] allColumns = { "_id", "min_longitude", "min_latitude",
			"max_longitude", "max_latitude", "city_name", "route_id",
			"stop_id", "name" };

	public DirectionDataSource(Context context) {
		this.context = context;
		dbHelper = new NetworkSQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public Direction createDirection(double minLongitude, double minLatitude,
			double maxLongitude, double maxLatitude, String cityName,
			String routeId, String stopId, String name) {
		ContentValues values = new ContentValues();
		values.put("min_longitude", minLongitude);
		values.put("min_latitude", minLatitude);
		values.put("max_longitude", maxLongitude);
		values.put("max_latitude", maxLatitude);
		values.put("city_name", cityName);
		values.put("route_id", routeId);
		values.put("stop_id", stopId);
		values.put("name", name);
		// The new row is queried back by its assigned _id, so the returned Direction carries the
		// id and the stored values.
		long insertId = database.insert("directions", null, values);
		Cursor cursor = database.query("directions", allColumns, "_id = "
				+ insertId, null, null, null, null);
		cursor.moveToFirst();
		Direction dir = cursorToDirection(cursor);
		cursor.close();
		return dir;
	}

	/**
	 * Passing a null column list selects every column. The method returns null when no row matches
	 * all four fields, and the first row when several do.
	 */
	public Direction getDirection(String cityName, String routeId,
			String stopId, String name) {
		Direction direction = null;
		Cursor cursor = database.query("directions", null,
				"city_name=? and route_id=? and stop_id=? and name=?",
				new String[] { cityName, routeId, stopId, name }, null, null,
				null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			direction = cursorToDirection(cursor);
		}
		if (cursor != null) {
			cursor.close();
		}
		return direction;
	}

	public void updateDirection(Direction dir) {
		ContentValues values = new ContentValues();
		values.put("min_longitude", dir.getMinLongitude());
		values.put("min_latitude", dir.getMinLatitude());
		values.put("max_longitude", dir.getMaxLongitude());
		values.put("max_latitude", dir.getMaxLatitude());
		values.put("city_name", dir.getCityName());
		values.put("route_id", dir.getRouteId());
		values.put("stop_id", dir.getStopId());
		values.put("name", dir.getName());
		// Matching is by id only; all eight data columns are overwritten with the object's current
		// values.
		database.update("directions", values, "_id=" + dir.getId(), null);
	}

	public void deleteDirection(Direction dir) {
		long id = dir.getId();
		database.delete("directions", "_id = " + id, null);
	}

	public List<Direction> getAllDirections() {
		List<Direction> directions = new ArrayList<Direction>();
		Cursor cursor = database.query("directions", allColumns, null, null,
				null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Direction dir = cursorToDirection(cursor);
			directions.add(dir);
			cursor.moveToNext();
		}
		cursor.close();
		return directions;
	}

	/**
	 * GROUP BY route_id gives one row per route, sorted by route_id. Each id is resolved through a
	 * RouteDataSource that is opened before the loop and closed after it.
	 */
	public List<Route> getRoutesWithCity(String name) {
		List<Route> list = new ArrayList<Route>();
		Cursor cursor = database.query("directions", new String[] { "route_id" },
				"city_name=?", new String[] { name }, "route_id", null,
				"route_id");

		RouteDataSource rds = new RouteDataSource(context);
		rds.open();

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Route r = rds.getRouteWithIdentifier(cursor.getString(0));
			list.add(r);
			cursor.moveToNext();
		}
		rds.close();
		cursor.close();
		return list;
	}

	/**
	 * Rows are grouped by stop_id so each stop appears once. The resolved stops are then sorted by
	 * city name, and by stop name within a city.
	 */
	public List<Stop> getStopsForRoute(String routeID) {
		List<Stop> list = new ArrayList<Stop>();
		Cursor cursor = database.query("directions", new String[] { "stop_id" },
				"route_id=?", new String[] { routeID }, "stop_id", null, null);

		StopsDataSource sds = new StopsDataSource(context);
		sds.open();

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Stop s = sds.getStopWithIdentifier(cursor.getString(0));
			list.add(s);
			cursor.moveToNext();
		}
		sds.close();

		// When cities differ, only the city decides the order: a stop in "ABBEVILLE" comes before
		// one in "AMIENS" whatever their names.
		Collections.sort(list, new Comparator<Stop>() {
			@Override
			public int compare(Stop lhs, Stop rhs) {
				return (lhs.getCityName().equals(rhs.getCityName())) ? lhs
						.getName().compareTo(rhs.getName()) : lhs
						.getCityName().compareTo(rhs.getCityName());
			}
		});

		cursor.close();
		return list;
	}

	public List<Stop> getStops(String routeID, String cityName) {
		List<Stop> list = new ArrayList<Stop>();
		Cursor cursor = database.query("directions", new String[] { "stop_id" },
				"route_id=? AND city_name=?", new String[] { routeID, cityName },
				"stop_id", null, null);

		StopsDataSource sds = new StopsDataSource(context);
		sds.open();

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Stop s = sds.getStopWithIdentifier(cursor.getString(0));
			list.add(s);
			cursor.moveToNext();
		}
		sds.close();

		Collections.sort(list, new Comparator<Stop>() {
			@Override
			public int compare(Stop lhs, Stop rhs) {
				return (lhs.getCityName().equals(rhs.getCityName())) ? lhs
						.getName().compareTo(rhs.getName()) : lhs
						.getCityName().compareTo(rhs.getCityName());
			}
		});

		cursor.close();
		return list;
	}

	/**
	 * Routes are deduplicated by route_id, then sorted by identifier and by name on ties.
	 * Identifiers compare as strings, so "10" sorts before "2".
	 */
	public List<Route> getRoutesForStop(String stopId) {
		List<Route> list = new ArrayList<Route>();
		Cursor cursor = database.query("directions", new String[] { "route_id" },
				"stop_id=?", new String[] { stopId }, "route_id", null, null);

		RouteDataSource rds = new RouteDataSource(context);
		rds.open();

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Route r = rds.getRouteWithIdentifier(cursor.getString(0));
			list.add(r);
			cursor.moveToNext();
		}
		rds.close();

		Collections.sort(list, new Comparator<Route>() {
			@Override
			public int compare(Route lhs, Route rhs) {
				return (lhs.getIdentifier().equals(rhs.getIdentifier())) ? lhs
						.getName().compareTo(rhs.getName()) : lhs
						.getIdentifier().compareTo(rhs.getIdentifier());
			}
		});

		cursor.close();
		return list;
	}

	/**
	 * The self-join pairs a row in the origin city with a row in the destination city on the same
	 * route and direction name, and GROUP BY keeps one such pair per route. With the nine columns
	 * of each alias laid out as in allColumns, index 6 is d1.route_id, 7 is d1.stop_id and 16 is
	 * d2.stop_id.
	 */
	public List<PathRouteSegment> getDirectRoutes(String nameFrom,
			String nameTo) {
		List<PathRouteSegment> list = new ArrayList<PathRouteSegment>();

		String sql = "SELECT * FROM directions AS d1, directions AS d2"
				+ " WHERE d1.city_name = ?"
				+ " AND d2.city_name = ?"
				+ " AND d1.name = d2.name" // Same direction
				+ " AND d1.route_id = d2.route_id" // On the same bus
				+ " GROUP BY route_id"; // Remove useless dupes

		Cursor cursor = database.rawQuery(sql, new String[] { nameFrom, nameTo });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			PathRouteSegment s = new PathRouteSegment();
			s.routeId = cursor.getString(6);
			s.fromStopId = cursor.getString(7);
			s.toStopId = cursor.getString(16);
			list.add(s);
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}

	/**
	 * This is a cross product of one row per route in the origin city and one per route in the
	 * destination city, so 3 routes by 4 routes yields 12 pairs. The first segment gets only a
	 * from stop and the second only a to stop; the transfer between them is left to the caller,
	 * for example through getCommonStops.
	 */
	public List<PathRouteSegment[]> getPairRoutes(String nameFrom, String nameTo) {
		List<PathRouteSegment[]> list = new ArrayList<PathRouteSegment[]>();

		String sql = "SELECT *"
				+ " FROM (SELECT * FROM directions WHERE city_name = ? GROUP BY route_id),"
				+ " (SELECT * FROM directions WHERE city_name = ? GROUP BY route_id)";

		Cursor cursor = database.rawQuery(sql, new String[] { nameFrom, nameTo });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			PathRouteSegment s1 = new PathRouteSegment();
			s1.routeId = cursor.getString(6);
			s1.fromStopId = cursor.getString(7);

			PathRouteSegment s2 = new PathRouteSegment();
			s2.routeId = cursor.getString(15);
			s2.toStopId = cursor.getString(16);
			list.add(new PathRouteSegment[] { s1, s2 });
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}

	/**
	 * Returns each stop id served by both routes once; index 7 is d1.stop_id.
	 */
	public List<String> getCommonStops(String route1, String route2) {
		List<String> list = new ArrayList<String>();

		String sql = "SELECT *"
				+ " FROM directions AS d1, directions AS d2"
				+ " WHERE d1.route_id = ? AND d2.route_id = ?"
				+ " AND d1.stop_id = d2.stop_id GROUP BY stop_id";

		Cursor cursor = database.rawQuery(sql, new String[] { route1, route2 });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			list.add(cursor.getString(7));
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}

	public List<PathRouteSegment> getCommonPaths(String route1, String route2) {
		List<PathRouteSegment> list = new ArrayList<PathRouteSegment>();

		// dfrom and dTo are two rows on one connecting route and direction; dfrom sits at a stop
		// of route1 and dTo at a stop of route2. Their columns come first in the result, so 6 and
		// 7 are dfrom's route and stop and 16 is dTo's stop.
		String sql = "SELECT *"
				+ " FROM directions AS dfrom, directions AS dTo, directions AS d1, directions AS d2"
				+ " WHERE d1.route_id = ? AND d2.route_id = ?"
				+ " AND dfrom.name = dTo.name"
				+ " AND dfrom.route_id = dTo.route_id"
				+ " AND dfrom.stop_id = d1.stop_id"
				+ " AND dTo.stop_id = d2.stop_id"
				+ " GROUP BY route_id"; // Remove useless dupes

		Cursor cursor = database.rawQuery(sql, new String[] { route1, route2 });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			PathRouteSegment s1 = new PathRouteSegment();
			s1.routeId = cursor.getString(6);
			s1.fromStopId = cursor.getString(7);
			s1.toStopId = cursor.getString(16);
			list.add(s1);
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}

	/**
	 * The cursor must already be on a row. Values are read by position, so the selected columns
	 * must follow allColumns order.
	 */
	private Direction cursorToDirection(Cursor cursor) {
		Direction dir = new Direction();
		dir.setId(cursor.getLong(0));
		dir.setMinLongitude(cursor.getDouble(1));
		dir.setMinLatitude(cursor.getDouble(2));
		dir.setMaxLongitude(cursor.getDouble(3));
		dir.setMaxLatitude(cursor.getDouble(4));
		dir.setCityName(cursor.getString(5));
		dir.setRouteId(cursor.getString(6));
		dir.setStopId(cursor.getString(7));
		dir.setName(cursor.getString(8));
		return dir;
	}

}
