/*
 * Keeps user settings and favourites in one SharedPreferences store through a process-wide
 * singleton. setSettings must be called before any getter or setter, since it supplies both the
 * store and the single Editor that every write reuses. setContext must come before
 * getPreferredRoutes and getPreferredStops, which open data sources with that context. Favourites
 * are boolean keys prefixed ROUTE_, STOP_ or SCHOOL_; setting one to false removes its key, and
 * the getPreferred methods list the matching keys found in getAll.
 */
package fr.misavia.trans80.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Preferences {
	
	Context context;
	SharedPreferences.Editor editor;
	SharedPreferences settings;
	
	private static Preferences instance = null;

	private Preferences() {
		
	}
	
	/**
	 * synchronized so two threads cannot each create an instance; the constructor is private, so
	 * this is the only way to get one.
	 */
	public static synchronized Preferences getInstance() {
		if (instance == null) {
			instance = new Preferences();
		}
		return instance;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public Context getContext() {
		return context;
	}
	
	/**
	 * The editor is taken once here and shared; each setter commits right away, so values are
	 * written before the call returns.
	 */
	public void setSettings(SharedPreferences settings) {
		this.settings = settings;
		this.editor = settings.edit();
	}
	
	public void setLastUpdate(String lastUpdate) {
		editor.putString("lastUpdate", lastUpdate);
		editor.commit();
	}
	
	public String getLastUpdate() {
		return settings.getString("lastUpdate", null);
	}
	
	public void setUpdateAvailable(boolean available) {
		editor.putBoolean("updateAvailable", available);
		editor.commit();
	}
	
	public boolean getUpdateAvailable() {
		return settings.getBoolean("updateAvailable", false);
	}
	
	public boolean isRoutePreffered(String routeIdentifier) {
		return settings.getBoolean("ROUTE_"+routeIdentifier, false);
	}

	/**
	 * Removing the key rather than storing false keeps only favourites as keys, which
	 * getPreferredRoutes relies on when it scans getAll.
	 */
	public void setRoutePreffered(String routeIdentifier, boolean status) {
		if (status) {
			editor.putBoolean("ROUTE_"+routeIdentifier, status);
		} else {
			editor.remove("ROUTE_"+routeIdentifier);
		}
		editor.commit();
	}
	
	public List<Route> getPreferredRoutes() {
		List<Route> routes = new ArrayList<Route>();
		RouteDataSource dataSource = new RouteDataSource(context);
		dataSource.open();
		Map<String, ?> prefs = settings.getAll();
		Iterator<String> it = prefs.keySet().iterator();
		String key;
		while (it.hasNext()) {
			key = it.next();
			if (key.contains("ROUTE_")) {
				// substring(6) strips the six-character prefix, so ROUTE_12 gives 12; the list
				// follows the map's iteration order.
				Route route = dataSource.getRouteWithIdentifier(key.substring(6));
				routes.add(route);
			}
		}
		dataSource.close();
		return routes;
	}

	public boolean isStopPreffered(String stopIdentifier) {
		return settings.getBoolean("STOP_"+stopIdentifier, false);
	}

	public void setStopPreffered(String stopIdentifier, boolean status) {
		if (status) {
			editor.putBoolean("STOP_"+stopIdentifier, status);
		} else {
			editor.remove("STOP_"+stopIdentifier);
		}
		editor.commit();
	}

	public List<Stop> getPreferredStops() {
		List<Stop> stops = new ArrayList<Stop>();
		StopsDataSource dataSource = new StopsDataSource(context);
		dataSource.open();
		Map<String, ?> prefs = settings.getAll();
		Iterator<String> it = prefs.keySet().iterator();
		String key;
		while (it.hasNext()) {
			key = it.next();
			if (key.contains("STOP_")) {
				// substring(5) strips the five-character STOP_ prefix, so STOP_A7 gives A7.
				Stop stop = dataSource.getStopWithIdentifier(key.substring(5));
				stops.add(stop);
			}
		}
		dataSource.close();
		return stops;
	}

	public boolean isSchoolPreffered(String city, String name) {
		return settings.getBoolean("SCHOOL_" + city + ":" + name, false);
	}

	public void setSchoolPreffered(String city, String name, boolean status) {
		String id = "SCHOOL_" + city + ":" + name;
		if (status) {
			editor.putBoolean(id, status);
		} else {
			editor.remove(id);
		}
		editor.commit();
	}

	public List<Pair<String,String>> getPreferredSchools() {
		List<Pair<String,String>> schools = new ArrayList<Pair<String,String>>();
		Map<String, ?> prefs = settings.getAll();
		Iterator<String> it = prefs.keySet().iterator();
		String key;
		while (it.hasNext()) {
			key = it.next();
			if (key.contains("SCHOOL_")) {
				// SCHOOL_X:Y becomes X:Y after substring(7), then splits into city X and name Y.
				String[] splitted = key.substring(7).split(":");
				schools.add(new Pair<String,String>(splitted[0],splitted[1]));
			}
		}
		return schools;
	}
}
