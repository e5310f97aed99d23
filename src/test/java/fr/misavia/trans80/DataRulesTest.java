/*
 * Exercises the app's data sources and favourites directly against the database of a launched app.
 * Each test first calls App.launch so the database and singletons exist, then opens data sources,
 * appends rows and reads them back through the queries or Preferences, comparing identifiers and
 * names. The last test compares the count of close guards Robolectric tracks before and after
 * single-row lookups.
 */
package fr.misavia.trans80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import fr.misavia.trans80.model.City;
import fr.misavia.trans80.model.DirectionDataSource;
import fr.misavia.trans80.model.MapCitiesDataSource;
import fr.misavia.trans80.model.MapCity;
import fr.misavia.trans80.model.Preferences;
import fr.misavia.trans80.model.Route;
import fr.misavia.trans80.model.RouteDataSource;
import fr.misavia.trans80.model.RssDataSource;
import fr.misavia.trans80.model.ScholarCitiesDataSource;
import fr.misavia.trans80.model.Stop;
import fr.misavia.trans80.model.StopsDataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.util.ReflectionHelpers;

/**
 * Rules the screens rest on, in the database the app installed. Rows are appended the way a data
 * update can deliver them (out of order), so the order the lists show is the queries' own.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

	/**
	 * The school-city, route and map-city searches match the keyword anywhere,
	 * ignore ASCII case and list by name or number. (CitySelectionTest checks the city search.)
	 */
	@Test
	public void keywordSearchesMatchAnywhereIgnoringCaseInOrder() throws Exception {
		App.launch();
		Context context = App.context();
		ScholarCitiesDataSource schoolCities = new ScholarCitiesDataSource(context);
		schoolCities.open();
		// ACHEUX is appended after the installed rows yet must list first, so the order has to
		// come from the query's own sort on name.
		schoolCities.createCity("ACHEUX");
		List<String> names = new ArrayList<String>();
		// The keyword c, in lower case, must match the upper-case C inside both ACHEUX and LE
		// CROTOY.
		for (City city : schoolCities.getCitiesWithKeyword("c")) {
			names.add(city.getName());
		}
		schoolCities.close();
		assertEquals(Arrays.asList("ACHEUX", "LE CROTOY"), names);

		RouteDataSource routes = new RouteDataSource(context);
		routes.open();
		routes.createRoute(2.30, 49.89, 2.33, 49.92, "05", "Amiens - Rivery", "#00AA00");
		// The new route 05 must sort before 50, and both contain 5, at different places in the
		// number.
		assertEquals(Arrays.asList("05", "50"), routeIds(routes.getRoutesWithKeyword("5")));
		routes.close();

		MapCitiesDataSource mapCities = new MapCitiesDataSource(context);
		mapCities.open();
		mapCities.createCity("ACHEUX", 2.53, 50.07);
		names.clear();
		// The u matches mid-name in ACHEUX, LONGUEAU and PICQUIGNY, which are listed by name.
		for (MapCity city : mapCities.getCitiesWithKeyword("u")) {
			names.add(city.getName());
		}
		mapCities.close();
		assertEquals(Arrays.asList("ACHEUX", "LONGUEAU", "PICQUIGNY"), names);
	}

	/**
	 * A city's routes come once each by number; a route's stops by city, then
	 * by stop name within a city.
	 */
	@Test
	public void routesOfACityAndStopsOfARouteAreOrdered() throws Exception {
		App.launch();
		Context context = App.context();
		RouteDataSource routes = new RouteDataSource(context);
		routes.open();
		routes.createRoute(2.30, 49.89, 2.33, 49.92, "05", "Amiens - Rivery", "#00AA00");
		routes.close();
		StopsDataSource stops = new StopsDataSource(context);
		stops.open();
		// The stop is named Zoo so that, within AMIENS, it sorts after the other stops even though
		// its identifier ABA01 sorts first.
		stops.createStop("Zoo", "AMIENS", "", "ABA01", 2.28, 49.90);
		stops.close();
		DirectionDataSource directions = new DirectionDataSource(context);
		directions.open();
		// Route 05 gets two directions at the same stop, yet the route must still be listed only
		// once.
		directions.createDirection(2.28, 49.90, 2.28, 49.90, "AMIENS", "05", "ABA01", "RIVERY");
		directions.createDirection(2.28, 49.90, 2.28, 49.90, "AMIENS", "05", "ABA01", "AMIENS");
		// A direction on route 10 at the new stop adds ABA01 to that route's stops.
		directions.createDirection(2.28, 49.90, 2.28, 49.90, "AMIENS", "10", "ABA01", "ABBEVILLE");

		// 05 appears once despite its two directions, and the list runs by route number.
		assertEquals(Arrays.asList("05", "10", "20", "50"), routeIds(directions.getRoutesWithCity("AMIENS")));
		List<String> ids = new ArrayList<String>();
		for (Stop stop : directions.getStopsForRoute("10")) {
			ids.add(stop.getIdentifier());
		}
		directions.close();
		// ABBEVILLE's stops come first, then AMIENS's, with ABA01 last there because its name Zoo
		// sorts after the others, then PICQUIGNY.
		assertEquals(Arrays.asList("ABB01", "ABB02", "AMI01", "AMI03", "ABA01", "PIC01"), ids);
	}

	/**
	 * Favourites: each kind lists only its own, beside the app's other
	 * settings; a school comes back as its city and school, split at the ':'; clearing one takes
	 * it off the list.
	 */
	@Test
	public void favouritesListTheirOwnKindAndClear() throws Exception {
		App.launch();
		// Preferences comes from its own getInstance, which App.launch does not reset the way it
		// resets PeriodManager and BlackListManager.
		Preferences favourites = Preferences.getInstance();
		favourites.setRoutePreffered("30", true);
		favourites.setStopPreffered("PER01", true);
		// The school argument is stored and returned whole, pipe and all, as the expected strings
		// below show.
		favourites.setSchoolPreffered("LE CROTOY", "COLLEGE JEAN ROSTAND|0805678C", true);
		favourites.setSchoolPreffered("AMIENS", "LYCEE DE LA HOTOIE|0800009A", true);

		// Only the route favourite comes back here, not the stop or schools set beside it, and it
		// is read back as a full Route carrying its name.
		assertEquals(Arrays.asList("30"), routeIds(favourites.getPreferredRoutes()));
		assertEquals("Albert - Péronne", favourites.getPreferredRoutes().get(0).getName());
		assertEquals(1, favourites.getPreferredStops().size());
		assertEquals("Place du Marché", favourites.getPreferredStops().get(0).getName());
		// schools() sorts the pairs, so this checks their content, not the order
		// getPreferredSchools returns them in.
		assertEquals(Arrays.asList("AMIENS / LYCEE DE LA HOTOIE|0800009A", "LE CROTOY / COLLEGE JEAN ROSTAND|0805678C"),
				schools(favourites));
		assertTrue(favourites.isSchoolPreffered("AMIENS", "LYCEE DE LA HOTOIE|0800009A"));

		favourites.setSchoolPreffered("AMIENS", "LYCEE DE LA HOTOIE|0800009A", false);
		assertFalse(favourites.isSchoolPreffered("AMIENS", "LYCEE DE LA HOTOIE|0800009A"));
		assertEquals(Arrays.asList("LE CROTOY / COLLEGE JEAN ROSTAND|0805678C"), schools(favourites));
		favourites.setStopPreffered("PER01", false);
		// Clearing the stop empties the stop favourites but leaves the route favourite in place.
		assertEquals(0, favourites.getPreferredStops().size());
		assertEquals(1, favourites.getPreferredRoutes().size());
	}

	/**
	 * Looking up one row that exists leaves no cursor open.
	 */
	@Test
	public void lookupsOfExistingRowsCloseTheirCursors() throws Exception {
		App.launch();
		Context context = App.context();
		DirectionDataSource directions = new DirectionDataSource(context);
		directions.open();
		directions.createDirection(2.28, 49.90, 2.28, 49.90, "AMIENS", "05", "ABA01", "RIVERY");
		MapCitiesDataSource mapCities = new MapCitiesDataSource(context);
		mapCities.open();
		RouteDataSource routes = new RouteDataSource(context);
		routes.open();
		StopsDataSource stops = new StopsDataSource(context);
		stops.open();
		RssDataSource news = new RssDataSource(context);
		news.open();
		news.createItem("Info", "Travaux", "guid-1", "http://www.trans80.fr/1", new Date(), "Travaux");

		// Robolectric's ShadowCloseGuard keeps a static set of guards still open; the data sources
		// and inserted rows are set up before the count, so only the lookups below can change it.
		Set<?> openGuards = ReflectionHelpers.getStaticField(ShadowCloseGuard.class, "openCloseGuards");
		int open = openGuards.size();
		assertNotNull(directions.getDirection("AMIENS", "05", "ABA01", "RIVERY"));
		assertNotNull(mapCities.cityWithName("LONGUEAU"));
		// Two lookups: the route by identifier supplies the id, then the route is fetched again by
		// that id, cast to int.
		assertNotNull(routes.getRouteWithId((int) routes.getRouteWithIdentifier("10").getId()));
		assertNotNull(stops.getStopWithIdentifier("ABB01"));
		assertNotNull(news.getItemWithGuid("guid-1"));
		// An equal size means each lookup closed what it opened.
		assertEquals(open, openGuards.size());
	}

	/**
	 * Keeps the list's order, so callers check the order the query returned.
	 */
	static List<String> routeIds(List<Route> routes) {
		List<String> ids = new ArrayList<String>();
		for (Route route : routes) {
			ids.add(route.getIdentifier());
		}
		return ids;
	}

	/** The favourite schools as "city / school", sorted. */
	static List<String> schools(Preferences favourites) {
		List<String> schools = new ArrayList<String>();
		for (Pair<String, String> school : favourites.getPreferredSchools()) {
			schools.add(school.first + " / " + school.second);
		}
		// The sort makes the expected list independent of the order the favourites are stored in.
		Collections.sort(schools);
		return schools;
	}
}
