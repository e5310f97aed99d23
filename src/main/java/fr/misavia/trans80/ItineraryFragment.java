/*
 * Itinerary search screen: the user picks a start city and an end city through a pushed city
 * selection fragment, and can pick a date through a date picker dialog. A search then launches a
 * path-finding task guarded by a 17-second timeout. Which city a selection fills is decided by
 * selectedButton, which is set just before the picker is pushed. A found path opens a single-route
 * or multiple-route schedule fragment on the back stack, while a failure from the task or the
 * timeout shows a message instead. The timer field is non-null only while a search is pending.
 */
package fr.misavia.trans80;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import fr.misavia.trans80.model.City;
import fr.misavia.trans80.model.pathfinding.CityPathFinderTask;
import fr.misavia.trans80.model.pathfinding.PathRouteSegment;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ItineraryFragment extends BaseFragment
	implements CitySelectionFragment.OnCitySelectedListener,
			CityPathFinderTask.CityPathFinderTaskListener,
			DatePickerFragment.DatePickerFragmentListener
{
	
	/**
	 * Created for each search and cleared by either result callback; a null value tells the queued
	 * timeout runnable that the search has already finished.
	 */
	Timer timer;
	
	private Button startButton;
	private Button endButton;
	private Button dateButton;
	private Button searchButton;
	private View waitView;
	private TextView noResultView;
	
	/**
	 * onCitySelected compares this by identity to decide whether the chosen city is the start or
	 * the end.
	 */
	private Button selectedButton;
	private City startCity;
	private City endCity;
	private Date date;
	
	DateFormat formater = DateFormat.getDateInstance();
	private CityPathFinderTask findTask;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.itinerary_fragment, container, false);
		getActivity().setTitle("Itinéraire");
		
		// The search date defaults to the moment the view is created, including the time of day.
		this.date = new Date();
		
		this.startButton = (Button)rootView.findViewById(R.id.start_btn);
		this.startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Select the start city and add to the stack
				ItineraryFragment.this.selectedButton = ItineraryFragment.this.startButton;
				startCitySelectionFragment();
			}
		});
		
		
		this.endButton = (Button)rootView.findViewById(R.id.end_btn);
		this.endButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Select the end city and add to the stack
				ItineraryFragment.this.selectedButton = ItineraryFragment.this.endButton;
				startCitySelectionFragment();
			}
		});
		
		this.dateButton = (Button)rootView.findViewById(R.id.date_btn);
		this.dateButton.setText(formater.format(this.date));
		
		this.dateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerFragment newFragment = new DatePickerFragment();
				newFragment.setInitialDate(ItineraryFragment.this.date);
				newFragment.setListener(ItineraryFragment.this);
			    newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
			}
		});
		
		this.searchButton = (Button)rootView.findViewById(R.id.schedule_btn);
		this.searchButton.setEnabled(false);
		this.searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ItineraryFragment.this.searchButton.setVisibility(View.GONE);
				ItineraryFragment.this.noResultView.setVisibility(View.GONE);
				ItineraryFragment.this.waitView.setVisibility(View.VISIBLE);
				
				// The task gets the cities and date as they are at click time; later changes apply
				// only to the next search.
				ItineraryFragment.this.findTask = new CityPathFinderTask(ItineraryFragment.this.startCity, ItineraryFragment.this.endCity, ItineraryFragment.this.date, getActivity());
				ItineraryFragment.this.findTask.setListener(ItineraryFragment.this);
				ItineraryFragment.this.findTask.execute();
				
				// Make a timer for timeout
				ItineraryFragment.this.timer = new Timer();
				// Fires after 17 * 1000 = 17000 ms on the timer's own thread, so the task is
				// cancelled there and the failure message is posted to the UI thread.
				ItineraryFragment.this.timer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						Log.d("Timer", "search task has been canceled");
						ItineraryFragment.this.findTask.cancel(true);
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// The search may have ended while this was queued.
								if (ItineraryFragment.this.timer != null) {
									cityPathFinderDidFail(false);
								}
							}
						});
					}
				}, 17 * 1000);
			}
		});
		
		// Make previous result view gone
		this.waitView = rootView.findViewById(R.id.wait_layout);
		this.waitView.setVisibility(View.GONE);
		
		// The click listeners above use views that are only looked up here; that order works
		// because no click can arrive before onCreateView returns.
		this.noResultView = (TextView)rootView.findViewById(R.id.no_result_text);
		this.noResultView.setVisibility(View.GONE);
		
		return rootView;
	}
	
	/**
	 * The selection list is added rather than swapped in, so this fragment stays in place under
	 * it, and the back stack entry lets Back return here.
	 */
	private void startCitySelectionFragment() {
		
		// Add CitySelectionFragment to the content frame
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		CitySelectionFragment cityFragment = new CitySelectionFragment();
		cityFragment.setOnCitySelectedListener(this);
		fragmentManager
			.beginTransaction()
			.add(R.id.content_frame, cityFragment)
			.addToBackStack(null)
			.commit();
	}
	
	@Override
	public void onCitySelected(City city) {
		
		// Reset button title with the city name
		this.selectedButton.setText(city.getName());
		
		if(this.selectedButton == this.startButton) {
			this.startCity = city;
		} else {
			this.endCity = city;
		}
		
		// For example, after only a start city is chosen, endCity is still null and the button
		// stays disabled; choosing again for the same end just overwrites that city.
		this.searchButton.setEnabled(this.startCity != null && this.endCity != null);
	}
	
	@Override
	public void cityPathFinderDidFindPath(List<PathRouteSegment> routes)
	{
		// Cancelling and clearing the timer first stops a timeout that is already queued on the UI
		// thread from also reporting a failure.
		this.timer.cancel();
		this.timer = null;
		this.waitView.setVisibility(View.GONE);
		this.searchButton.setVisibility(View.VISIBLE);
		
		this.findTask = null;
		
		// Push a ScheduleFragment on the stack
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		Fragment routeScheduleFragment = null;

		Bundle args = new Bundle();
		// Exactly one segment opens the single-route screen with that segment's stops, route and
		// the date. Any other count, zero included, goes to the multiple-route screen with the
		// whole list and the city names.
		if (routes.size() == 1) {
			routeScheduleFragment = new SingleRouteScheduleFragment();
			PathRouteSegment routeSegment = routes.get(0);
			args.putString("START_STOP", routeSegment.fromStopId);
			args.putString("END_STOP", routeSegment.toStopId);
			args.putString("ROUTE_ID", routeSegment.routeId);
			args.putSerializable("DATE", this.date);
		} else {
			routeScheduleFragment = new MultipleRouteScheduleFragment();
			args.putSerializable("SEGMENTS",(ArrayList<? extends Serializable>) routes);
			args.putString("FROM_CITY", this.startCity.getName());
			args.putString("TO_CITY", this.endCity.getName());
		}
		
		routeScheduleFragment.setArguments(args);
		
		fragmentManager
			.beginTransaction()
			.add(R.id.content_frame, routeScheduleFragment)
			.addToBackStack(null)
			.commit();
	}
	
	@Override
	public void cityPathFinderDidFail(boolean blacklistedPath)
	{
		// Reached from the task or from the timeout runnable, which always passes false.
		this.timer.cancel();
		this.timer = null;
		
		if(blacklistedPath)
		{
			this.noResultView.setText("Trajet non autorisé entre\n" + startCity.getName() + " et " + endCity.getName());
		}
		else
		{
			// Formatting both dates at day precision compares calendar days only. A search for
			// today at 09:00 and a current time of 15:00 give the same string, so the "nothing
			// right now, try tomorrow" message is shown.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MMM/dd");
			String todayString = formatter.format(new Date());
			String dateString = formatter.format(this.date);
			
			if (dateString.equals(todayString))
			{
				this.noResultView.setText("Aucun trajet dans l'immédiat. Renouvelez votre recherche pour le lendemain.");
			} else
			{
				this.noResultView.setText("Aucun trajet n'a été trouvé de\n" + startCity.getName() + " à " + endCity.getName());
			}
		}
		
		
		this.waitView.setVisibility(View.GONE);
		this.searchButton.setVisibility(View.VISIBLE);
		
		this.noResultView.setVisibility(View.VISIBLE);
		this.findTask = null;
	}
	
	@Override
	public void onDestroy()
	{
		// A search still running when the screen goes is stopped with its time-out.
		if (this.timer != null) {
			this.timer.cancel();
		}
		if (this.findTask != null) {
			this.findTask.cancel(true);
		}
		super.onDestroy();
	}
	
	@Override
	public void datePickerFragmentDidPickDate(Date date)
	{
		// A search that is already running keeps the date it was started with.
		this.date = date;
		this.dateButton.setText(this.formater.format(this.date));
	}
}
