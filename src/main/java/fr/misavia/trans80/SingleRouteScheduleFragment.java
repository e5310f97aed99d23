/*
 * Shows the departure and arrival times on one route between two stops on a given day, and lets
 * the user change the day or either stop. onCreateView resolves both stops from the identifiers in
 * its arguments, loads the route's stops in each stop's city to fill two pick dialogs, wires the
 * buttons and then calls startScheduleSearch. Every change of date, start stop or end stop calls
 * startScheduleSearch again, which starts a ScheduleFinderTask and shows the wait view. The task
 * answers through scheduleFinderDidFindSchedule or scheduleFinderDidFail, which swap the result,
 * no-result and wait views and show the prices bar item only when times were found. That item
 * opens a PricingFragment for the same route and stops.
 */
package fr.misavia.trans80;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import fr.misavia.trans80.model.DirectionDataSource;
import fr.misavia.trans80.model.Stop;
import fr.misavia.trans80.model.StopsDataSource;
import fr.misavia.trans80.model.pathfinding.ScheduleFinderTask;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SingleRouteScheduleFragment extends BaseFragment implements ScheduleFinderTask.ScheduleFinderTaskListener, DatePickerFragment.DatePickerFragmentListener {

	public static final String DATE = "DATE";
	public static final String START_STOP = "START_STOP";
	public static final String END_STOP = "END_STOP";
	public static final String ROUTE_ID = "ROUTE_ID";
	
	private Stop startStop;
	private Stop endStop;
	private String routeId;
	/**
	 * fromStops and fromStopNames are built from the same list in the same order, so a dialog
	 * index picks the matching Stop; toStops and toStopNames pair up the same way.
	 */
	private List<Stop> fromStops;
	private List<Stop> toStops;
	private Date date;
	private CharSequence[] fromStopNames;
	private CharSequence[] toStopNames;
	
	ScheduleFinderTask scheduleFinder;

	Button dateButton;
	Button fromStopButton;
	Button toStopButton;
	ListView listView;
	View resultView;
	View noResultView;
	View waitView;
	TextView noResultTextView;
	ScheduleAdapter adapter;
	
	/**
	 * Each entry holds two times, index 0 for the start stop and index 1 for the end stop; it
	 * stays null until the first search succeeds.
	 */
	List<Long[]> schedules;
	/**
	 * Default-locale date format used for the date button text.
	 */
	DateFormat formater;
	
	public SingleRouteScheduleFragment() {
		formater = DateFormat.getDateInstance();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.single_route_fragment, container, false);		
		getActivity().setTitle("Horaires");
		
		Bundle args = getArguments();
		StopsDataSource stopsDataSource = new StopsDataSource(getActivity());
		stopsDataSource.open();
		this.startStop = stopsDataSource.getStopWithIdentifier(args.getString(START_STOP));
		this.endStop = stopsDataSource.getStopWithIdentifier(args.getString(END_STOP));
		// The DATE argument must hold a java.util.Date, since the serializable value is cast
		// directly.
		this.date = (Date)args.getSerializable(DATE);
		this.routeId = args.getString(ROUTE_ID);
		stopsDataSource.close();
		
		DirectionDataSource directionsDataSource = new DirectionDataSource(getActivity());
		directionsDataSource.open();
		// Only stops of this route in the start stop's city are offered for the start, and
		// likewise for the end, so the pickers never change city.
		this.fromStops = directionsDataSource.getStops(this.routeId, this.startStop.getCityName());
		this.toStops = directionsDataSource.getStops(this.routeId, this.endStop.getCityName());
		directionsDataSource.close();
		
		List<String> fromNames = new ArrayList<String>();
		for (Stop stop : fromStops) {
			fromNames.add(stop.getName());
		}
		this.fromStopNames = fromNames.toArray(new CharSequence[fromNames.size()]);
		
		List<String> toNames = new ArrayList<String>();
		for (Stop stop : toStops) {
			toNames.add(stop.getName());
		}
		this.toStopNames = toNames.toArray(new CharSequence[toNames.size()]);
		
		TextView lineTextView = (TextView) rootView.findViewById(R.id.line_text);
		lineTextView.setText("Ligne " + this.routeId);
		
		this.dateButton = (Button) rootView.findViewById(R.id.date_btn);
		this.dateButton.setText(formater.format(date));
		
		this.dateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DatePickerFragment newFragment = new DatePickerFragment();
				// The picker opens on the current date and reports the new one through
				// datePickerFragmentDidPickDate.
				newFragment.setInitialDate(SingleRouteScheduleFragment.this.date);
				newFragment.setListener(SingleRouteScheduleFragment.this);
			    newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
			}
		});
		
		TextView fromCityTextView = (TextView) rootView.findViewById(R.id.from_city_text);
		fromCityTextView.setText(startStop.getCityName());

		this.fromStopButton = (Button) rootView.findViewById(R.id.from_stop_btn);
		this.fromStopButton.setText(startStop.getName());
		this.fromStopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(SingleRouteScheduleFragment.this.getActivity());
			    builder.setTitle("Choisissez l'arrêt de départ");
			    builder.setItems(SingleRouteScheduleFragment.this.fromStopNames, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			            // The 'which' argument contains the index position of the selected item
			        	SingleRouteScheduleFragment.this.fromStopButton.setText(SingleRouteScheduleFragment.this.fromStopNames[which]);
			        	// The same index selects the Stop because both arrays come from fromStops
			        	// in order; the search then reruns with the new pair.
			        	SingleRouteScheduleFragment.this.startStop = SingleRouteScheduleFragment.this.fromStops.get(which);
			        	SingleRouteScheduleFragment.this.startScheduleSearch();
			        }
			    });
			    builder.setCancelable(true);
			    // A null listener on the negative button just dismisses the dialog, keeping the
			    // current stop.
			    builder.setNegativeButton("Annuler", null);
			    AlertDialog alert = builder.create();
			    alert.show();
			}
		});
	
		TextView toCityTextView = (TextView) rootView.findViewById(R.id.to_city_text);
		toCityTextView.setText(endStop.getCityName());
		
		this.toStopButton = (Button) rootView.findViewById(R.id.to_stop_btn);
		this.toStopButton.setText(endStop.getName());
		this.toStopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(SingleRouteScheduleFragment.this.getActivity());
			    builder.setTitle("Choisissez l'arrêt d'arrivée");
			    builder.setItems(SingleRouteScheduleFragment.this.toStopNames, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			            // The 'which' argument contains the index position of the selected item
			        	SingleRouteScheduleFragment.this.toStopButton.setText(SingleRouteScheduleFragment.this.toStopNames[which]);
			        	SingleRouteScheduleFragment.this.endStop = SingleRouteScheduleFragment.this.toStops.get(which);
			        	SingleRouteScheduleFragment.this.startScheduleSearch();
			        }
			    });
			    builder.setCancelable(true);
			    builder.setNegativeButton("Annuler", null);
			    AlertDialog alert = builder.create();
			    alert.show();
			}
		});
		
		this.adapter = new ScheduleAdapter();
		this.listView = (ListView)rootView.findViewById(R.id.listview);
		this.listView.setAdapter(adapter);
		
		this.resultView = rootView.findViewById(R.id.result_layout);
		this.noResultView = rootView.findViewById(R.id.no_result_layout);
		this.noResultTextView = (TextView) rootView.findViewById(R.id.no_result_text);
		this.waitView = rootView.findViewById(R.id.wait_layout);
		
		// The first search runs last because startScheduleSearch changes waitView, resultView and
		// noResultView, which must already be assigned.
		this.startScheduleSearch();
		
		return rootView;
	}


	private void startScheduleSearch() {
		// A new task is built for each search with the stops, route and date as they are at this
		// moment.
		scheduleFinder = new ScheduleFinderTask(startStop, endStop, this.routeId, date, getActivity());
		scheduleFinder.setListener(this);
		scheduleFinder.execute();
		this.waitView.setVisibility(View.VISIBLE);
		this.resultView.setVisibility(View.GONE);
		this.noResultView.setVisibility(View.GONE);
		// menuItemsView comes from BaseFragment and may be null before the bar is built; the
		// prices item is hidden while a search runs.
		if (this.menuItemsView != null) {
			View priceMenuView = menuItemsView.findViewById(R.id.action_prices);
			priceMenuView.setVisibility(View.GONE);
		}	
	}


	public void scheduleFinderDidFindSchedule(List<Long[]> schedules) {
		this.schedules = schedules;
		this.resultView.setVisibility(View.VISIBLE);
		this.waitView.setVisibility(View.GONE);
		// Redraws the rows from the new schedules; the list itself becomes visible through
		// resultView.
		adapter.notifyDataSetChanged();
		if (this.menuItemsView != null) {
			View priceMenuView = menuItemsView.findViewById(R.id.action_prices);
			priceMenuView.setVisibility(View.VISIBLE);
		}
	}
	
	public void scheduleFinderDidFail(boolean blacklistedPath) {
		// blacklistedPath selects a message naming both cities; otherwise the text says no times
		// exist for that day.
		if (blacklistedPath) {
			this.noResultTextView.setText("Trajet non autorisé entre\n" + startStop.getCityName() + " et " + endStop.getCityName());
		}
		else {
			this.noResultTextView.setText("Aucun horaire n'a pu être trouvé entre ces deux arrêts pour le jour donné.");
		}
		this.noResultView.setVisibility(View.VISIBLE);
		this.waitView.setVisibility(View.GONE);
		this.resultView.setVisibility(View.GONE);
		if (this.menuItemsView != null) {
			View priceMenuView = menuItemsView.findViewById(R.id.action_prices);
			priceMenuView.setVisibility(View.GONE);
		}	
	}
	
	private class ScheduleAdapter extends BaseAdapter {
		
		LayoutInflater inflater;
		
		public ScheduleAdapter() {
			inflater = SingleRouteScheduleFragment.this.getActivity().getLayoutInflater();
		}
		
		public int getCount() {
			return schedules == null ? 0 : schedules.size();
		}

		public Object getItem(int position) {
			return schedules.get(position);
		}

		public long getItemId(int position) {
			Long[] schedule = schedules.get(position);
			// The id is the sum of both times in milliseconds, e.g. 27900000 + 30600000 =
			// 58500000.
			return schedule[0] + schedule[1];
		}
		
		/**
		 * Rows are display only and react to no taps.
		 */
		public boolean isEnabled(int position) {
			return false;
		}
		
		public View getView(int position, View view, ViewGroup parent) {
			View theView = view;
			if (theView == null) {
				theView = inflater.inflate(R.layout.schedule_item, parent, false);
			}
			Long[] schedule = SingleRouteScheduleFragment.this.schedules.get(position);
			// Times are in milliseconds since midnight, shown as hours and minutes
			TextView fromTextView = (TextView)theView.findViewById(R.id.from_text);
			// For 27900000 ms this gives 27900000 / 3600000 = 7 hours and 2700000 / 60000 = 45
			// minutes, shown as 07h45.
			fromTextView.setText(String.format("%02dh%02d", schedule[0] / 3600000, (schedule[0] % 3600000) / 60000));
			
			TextView toTextView = (TextView)theView.findViewById(R.id.to_text);
			toTextView.setText(String.format("%02dh%02d", schedule[1] / 3600000, (schedule[1] % 3600000) / 60000));
			
			return theView;
		}	
	}


	@Override
	public void datePickerFragmentDidPickDate(Date date) {
		this.date = date;
		dateButton.setText(formater.format(date));
		// The date field and button text are updated first so the new task is built with the
		// picked date.
		startScheduleSearch();
	}
	
	@Override
	public boolean isBarItemVisible(int itemId) {
		if (itemId == R.id.action_prices) {
			// The prices item shows only after a search has found at least one schedule.
			return schedules != null && schedules.size() > 0;
		}
		else {
			return false;
		}
	}


	@Override
	public boolean handleActionForItem(int itemId) {
		if (itemId == R.id.action_prices) {
			// Only the prices item is claimed as an action by this fragment; every other id
			// returns false.
			return true;
		}
		else {
			return false;
		}
	}


	/**
	 * itemId is not checked here; every call opens a PricingFragment with the route and both
	 * current stops, added on top with a back-stack entry.
	 */
	public void performActionForItem(int itemId) {
		final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		PricingFragment fragment = new PricingFragment();
		Bundle args = new Bundle();
		args.putString("ROUTE_ID", routeId);
		args.putSerializable("FROM_STOP", startStop);
		args.putSerializable("TO_STOP", endStop);
		fragment.setArguments(args);
		fragmentManager.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
	}

}
