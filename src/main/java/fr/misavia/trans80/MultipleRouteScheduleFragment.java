/*
 * Shows a multi-leg itinerary. The serialized list of route segments from the arguments is paired,
 * index by index, with the start and end stops looked up in the stops database, and each pair
 * becomes one list row that cannot be selected. Only the line button on a row reacts: it carries
 * its segment as a tag and opens a single-route schedule for that segment's stops, route and day,
 * added on top of the back stack. The from and to city names from the arguments only feed the
 * header message.
 */
package fr.misavia.trans80;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import fr.misavia.trans80.model.Stop;
import fr.misavia.trans80.model.StopsDataSource;
import fr.misavia.trans80.model.pathfinding.PathRouteSegment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MultipleRouteScheduleFragment extends BaseFragment {

	/**
	 * Argument keys read in onCreateView: SEGMENTS must hold a serializable list of path segments,
	 * and the two city keys hold plain strings.
	 */
	public static final String SEGMENTS = "SEGMENTS";
	public static final String FROM_CITY = "FROM_CITY";
	public static final String TO_CITY = "TO_CITY";

	/**
	 * segments and stops are index-aligned: stops.get(i) holds the start and end stop of
	 * segments.get(i), and getView relies on that.
	 */
	List<PathRouteSegment> segments;
	List<Stop[]> stops;

	RoutesAdapter adapter;
	ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Define the root view
		View rootView = inflater.inflate(R.layout.multiple_route_fragment, container, false);

		// Set a title for the main activity
		getActivity().setTitle("Itinéraire");

		// Get arguments
		Bundle args = getArguments();
		segments = (ArrayList<PathRouteSegment>) args.getSerializable(SEGMENTS);
		StopsDataSource dataSource = new StopsDataSource(getActivity());
		// The database is opened only for these lookups and closed right after the loop, so the
		// adapter never reads from it.
		dataSource.open();
		stops = new ArrayList<Stop[]>();
		for (PathRouteSegment segment : segments) {
			Stop fromStop = dataSource.getStopWithIdentifier(segment.fromStopId);
			Stop toStop = dataSource.getStopWithIdentifier(segment.toStopId);
			// Element 0 is the boarding stop and element 1 the alighting stop, as getView reads
			// them.
			stops.add(new Stop[] { fromStop, toStop });
		}
		dataSource.close();

		String fromCity = args.getString(FROM_CITY);
		String toCity = args.getString(TO_CITY);

		TextView messageText = (TextView) rootView.findViewById(R.id.message_text);
		messageText.setText("Itinéraire conseillé pour se rendre de\n" + fromCity + " à " + toCity);

		// Adapter
		adapter = new RoutesAdapter();

		// The list view
		listView = (ListView) rootView.findViewById(R.id.listview);
		listView.setAdapter(adapter);

		return rootView;

	}

	private class RoutesAdapter extends BaseAdapter {

		LayoutInflater inflater;
		/**
		 * One formatter serves all rows; a segment starting at 14:05 renders as "Le dd/MM/yyyy à
		 * 14h05".
		 */
		DateFormat formatter = new SimpleDateFormat("'Le' dd/MM/yyyy 'à' HH'h'mm");

		/**
		 * One listener serves every row's line button and finds which segment was tapped through
		 * the view tag set in getView.
		 */
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Get the segment
				PathRouteSegment segment = (PathRouteSegment) v.getTag();

				// Set the date of the fragment to the day when the route
				// starts: keep the current time if that day is today,
				// otherwise use midnight
				Calendar c1 = Calendar.getInstance();
				c1.setTime(new Date());
				Calendar c2 = Calendar.getInstance();
				c2.setTime(segment.startDate);
				// Test whether dates are the same
				if ((c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) && (c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)) && (c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH))) {
					c2.set(Calendar.HOUR_OF_DAY, c1.get(Calendar.HOUR_OF_DAY));
					c2.set(Calendar.MINUTE, c1.get(Calendar.MINUTE));
					c2.set(Calendar.SECOND, c1.get(Calendar.SECOND));
					c2.set(Calendar.MILLISECOND, c1.get(Calendar.MILLISECOND));
				} else {
					c2.set(Calendar.HOUR_OF_DAY, 0);
					c2.set(Calendar.MINUTE, 0);
					c2.set(Calendar.SECOND, 0);
					c2.set(Calendar.MILLISECOND, 0);
				}

				// Start the single route fragment
				FragmentManager fm = getActivity().getSupportFragmentManager();
				Fragment fragment = new SingleRouteScheduleFragment();
				Bundle args = new Bundle();
				args.putString("START_STOP", segment.fromStopId);
				args.putString("END_STOP", segment.toStopId);
				args.putString("ROUTE_ID", segment.routeId);
				// DATE carries a java.util.Date, which is Serializable; START_STOP, END_STOP and
				// ROUTE_ID are the segment's string identifiers.
				args.putSerializable("DATE", c2.getTime());
				fragment.setArguments(args);
				fm.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();

			}
		};

		public RoutesAdapter() {
			inflater = getActivity().getLayoutInflater();
		}

		@Override
		public int getCount() {
			// A null segment list yields an empty list view instead of an exception.
			return segments == null ? 0 : segments.size();
		}

		@Override
		public Object getItem(int position) {
			return segments.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the route identifier parsed as a long, so routeId is read as numeric
			// text here.
			return Long.parseLong(segments.get(position).routeId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.route_detail_item, parent, false);
			}

			PathRouteSegment segment = segments.get(position);
			Stop[] stop = stops.get(position);

			Button lineButton = (Button) view.findViewById(R.id.line_btn);
			// The tag is set again on every bind because rows are recycled: a reused view must
			// point at its new segment, not the one it showed before.
			lineButton.setOnClickListener(clickListener);
			lineButton.setText("Ligne " + segment.routeId);
			lineButton.setTag(segment);

			TextView fromCityText = (TextView) view.findViewById(R.id.from_city_text);
			fromCityText.setText(stop[0].getCityName());

			TextView fromStopText = (TextView) view.findViewById(R.id.from_stop_text);
			fromStopText.setText(stop[0].getName());

			TextView fromTimeText = (TextView) view.findViewById(R.id.from_time_text);
			fromTimeText.setText(formatter.format(segment.startDate));

			TextView toCityText = (TextView) view.findViewById(R.id.to_city_text);
			toCityText.setText(stop[1].getCityName());

			TextView toStopText = (TextView) view.findViewById(R.id.to_stop_text);
			toStopText.setText(stop[1].getName());

			TextView toTimeText = (TextView) view.findViewById(R.id.to_time_text);
			toTimeText.setText(formatter.format(segment.endDate));

			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

	}

}
