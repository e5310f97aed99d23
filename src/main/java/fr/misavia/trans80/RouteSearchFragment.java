package fr.misavia.trans80;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.misavia.trans80.model.DirectionDataSource;
import fr.misavia.trans80.model.Preferences;
import fr.misavia.trans80.model.Route;
import fr.misavia.trans80.model.RouteDataSource;
import fr.misavia.trans80.model.Stop;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lets the user pick a departure and an arrival stop on one route, then opens the schedule between
 * them.
 */
public class RouteSearchFragment extends BaseFragment {

	/**
	 * Route ID for this route
	 */
	public static final String ROUTE_ID = "ROUTE_ID";

	/**
	 * Departure Stop ID for searching
	 */
	public static final String FROM_STOP_ID = "FROM_STOP_ID";

	/**
	 * Data adapter to connect data with UI views. Handle lv rows
	 */
	StopAdapter adapter;

	/**
	 * List of stops to display
	 */
	List<Stop> stops;

	/**
	 * Selected stops (departure and arrival) candidates
	 */
	List<Stop> selectedStops;

	/**
	 * Button to check schedules for the route
	 */
	Button scheduleButton;

	/**
	 * Route concerned by the search
	 */
	Route route;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.route_search_fragment, container, false);

		// Holds at most two stops. Index 0 is the departure and index 1 is the arrival, and the
		// adapter and the schedule button both rely on that order.
		selectedStops = new ArrayList<Stop>();

		// Retrieve arguments string
		Bundle bundle = getArguments();
		String routeID = bundle.getString(ROUTE_ID);
		String fromStopId = bundle.getString(FROM_STOP_ID);

		// Get route object
		RouteDataSource dataSource = new RouteDataSource(getActivity());
		dataSource.open();
		route = dataSource.getRouteWithIdentifier(routeID);
		dataSource.close();

		DirectionDataSource dirDataSource = new DirectionDataSource(getActivity());
		dirDataSource.open();
		stops = dirDataSource.getStopsForRoute(routeID);
		dirDataSource.close();

		// A given FROM_STOP_ID preselects that stop as the departure. If no stop matches, nothing
		// is selected, but the prompt text still changes.
		if (fromStopId != null) {
			for (Stop stop : stops) {
				if (stop.getIdentifier().equals(fromStopId)) {
					selectedStops.add(stop);
					break;
				}
			}
			TextView message = (TextView) rootView.findViewById(R.id.prompt_text);
			message.setText("Pour connaître l'heure du prochain bus, sélectionner votre point d'arrivée.");
		}

		// Update message text
		TextView message = (TextView) rootView.findViewById(R.id.message_text);
		message.setText("Ligne " + routeID);

		TextView routeView = (TextView) rootView.findViewById(R.id.route_text);
		routeView.setText(route.getName());

		// Create adapter for the listview
		adapter = new StopAdapter();
		ListView listView = (ListView) rootView.findViewById(R.id.listview);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Get selected stop
				Stop stop = stops.get(position);

				// Check if stop is already selected has departure or arrival
				int index = selectedStops.indexOf(stop);
				// indexOf uses equals, so the toggle relies on Stop equality.
				if (index == -1) {
					// Remove the oldest selected point, there is already 2 points
					if (selectedStops.size() == 2) {
						// Dropping the oldest stop shifts the old arrival to departure: with [A,
						// B] selected, clicking C gives [B, C].
						selectedStops.remove(0);
					}

					// Add stop to selection. The order will get us idea about departure or arrival point
					selectedStops.add(stop);
				} else {
					// Clicking a selected stop deselects it. Removing the departure makes the
					// remaining stop the new departure.
					selectedStops.remove(index);
				}

				// Scheduling needs exactly two stops.
				scheduleButton.setEnabled(selectedStops.size() == 2);
				adapter.notifyDataSetChanged();
			}

		});

		scheduleButton = (Button) rootView.findViewById(R.id.schedule_btn);
		// Starts disabled even when a stop was preselected, since one stop is not enough.
		scheduleButton.setEnabled(false);
		scheduleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Create schedule fragment for the selected departure and arrival stops
				FragmentManager fm = getActivity().getSupportFragmentManager();
				Fragment fragment = new SingleRouteScheduleFragment();

				// Update description argument string
				Bundle args = new Bundle();
				// List order decides the direction of travel. The date is the moment of the click.
				args.putString("START_STOP", selectedStops.get(0).getIdentifier());
				args.putString("END_STOP", selectedStops.get(1).getIdentifier());
				args.putString("ROUTE_ID", route.getIdentifier());
				args.putSerializable("DATE", new Date());

				fragment.setArguments(args);

				// Add this fragment to the content frame, and add the transaction to the back stack so the user can navigate back
				fm.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();

			}
		});

		return rootView;
	}

	@Override
	public boolean isBarItemVisible(int itemId) {
		// Only the favourite action is offered on this screen.
		return itemId == R.id.action_pref;
	}

	@Override
	public boolean isBarItemChecked(int itemId) {
		if (itemId == R.id.action_pref) {
			Log.d("isBarItemChecked", "value:" + Preferences.getInstance().isRoutePreffered(route.getIdentifier()));
			return Preferences.getInstance().isRoutePreffered(route.getIdentifier());
		}
		return super.isBarItemChecked(itemId);
	}

	@Override
	public boolean handleActionForItem(int itemId) {
		return itemId == R.id.action_pref;
	}

	@Override
	public Drawable drawableForItem(int itemId) {
		// The icon reflects the current favourite state, so it must be re-queried after each
		// toggle.
		return Preferences.getInstance().isRoutePreffered(route.getIdentifier()) ? getActivity().getResources().getDrawable(R.drawable.ic_pref_sel) : getActivity().getResources().getDrawable(R.drawable.ic_pref);
	}

	@Override
	public void performActionForItem(int itemId) {
		Preferences pref = Preferences.getInstance();
		// Flips the route's favourite flag.
		pref.setRoutePreffered(route.getIdentifier(), !pref.isRoutePreffered(route.getIdentifier()));
	}

	/**
	 * Simple data adapter to hold stop objects for the listview of the route search fragment
	 */
	private class StopAdapter extends BaseAdapter {

		LayoutInflater inflater;

		public StopAdapter() {
			inflater = getActivity().getLayoutInflater();
		}

		@Override
		public int getCount() {
			return stops.size();
		}

		@Override
		public Object getItem(int position) {
			return stops.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are list positions, not stop identifiers.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = inflater.inflate(R.layout.list_image_two_lines_row, parent, false);
			}

			Stop stop = stops.get(position);

			// Mark departure or arrival stop with an image
			ImageView imgView = (ImageView) row.findViewById(R.id.image_view);

			// Rows are recycled, so the icon is hidden explicitly for unselected stops.
			int index = selectedStops.indexOf(stop);
			if (index == 0) {
				imgView.setImageResource(R.drawable.ic_departure);
				imgView.setVisibility(View.VISIBLE);
			} else if (index == 1) {
				imgView.setImageResource(R.drawable.ic_arrival);
				imgView.setVisibility(View.VISIBLE);
			} else {
				imgView.setVisibility(View.GONE);
			}

			// Set primary stop name
			TextView txtView = (TextView) row.findViewById(R.id.text_view);
			txtView.setText(stop.getCityName());

			// Set secondary stop name
			txtView = (TextView) row.findViewById(R.id.detail_view);
			txtView.setText(stop.getName());

			return row;
		}

	}
}
