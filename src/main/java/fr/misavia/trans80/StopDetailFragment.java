/*
 * Shows one stop's city, name and the routes that serve it, and lets the user open a route search
 * from that stop or mark the stop as preferred. onCreateView reads the Stop from its arguments,
 * loads its routes once from DirectionDataSource and hands them to RoutesAdapter. A tapped route
 * opens a RouteSearchFragment given the route and stop identifiers. The action_pref bar item
 * toggles the stop in the Preferences singleton, and its checked state and icon are both read back
 * from that same preference.
 */
package fr.misavia.trans80;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fr.misavia.trans80.model.DirectionDataSource;
import fr.misavia.trans80.model.Preferences;
import fr.misavia.trans80.model.Route;
import fr.misavia.trans80.model.Stop;

import java.util.List;

public class StopDetailFragment extends BaseFragment {
	public static final String STOP = "STOP";
	
	Stop stop;
	List<Route> routes;
	
	RoutesAdapter adapter;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.stop_detail_fragment, container, false);
		
		Bundle args = getArguments();
		// The STOP argument holds a serialized Stop that is cast directly, so the caller must put
		// one under this key.
		this.stop = (Stop)args.getSerializable(STOP);
		
		DirectionDataSource dataSource = new DirectionDataSource(getActivity());
		dataSource.open();
		// The routes are loaded before the adapter is built; getCount reads routes.size() without
		// a null check.
		this.routes = dataSource.getRoutesForStop(stop.getIdentifier());
		dataSource.close();
		
		TextView cityTextView = (TextView) rootView.findViewById(R.id.city_text);
		cityTextView.setText(stop.getCityName());
		
		TextView stopTextView = (TextView) rootView.findViewById(R.id.stop_text);
		stopTextView.setText(stop.getName());
		
		this.adapter = new RoutesAdapter();
		ListView listView = (ListView)rootView.findViewById(R.id.listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// position indexes routes directly since the adapter shows them in list order.
				Route route = routes.get(position);
				
				final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				RouteSearchFragment fragment = new RouteSearchFragment();
				Bundle args = new Bundle();
				args.putString("ROUTE_ID", route.getIdentifier());
				args.putString("FROM_STOP_ID", stop.getIdentifier());
				fragment.setArguments(args);
				// add with a back-stack entry keeps this fragment beneath, so Back returns here.
				fragmentManager.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
			}
			
		});
		
		return rootView;
	}


	private class RoutesAdapter extends BaseAdapter {
	
		LayoutInflater inflater;
		
		public RoutesAdapter() {
			inflater = StopDetailFragment.this.getActivity().getLayoutInflater();
		}
		
		public int getCount() {
			return routes.size();
		}

		public Object getItem(int position) {
			return routes.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View view, ViewGroup parent) {
			View theView = view;
			if (theView == null) {
				theView = inflater.inflate(R.layout.list_two_lines_row, parent, false);
			}
			Route route = routes.get(position);
			TextView topTextView = (TextView)theView.findViewById(R.id.text_view);
			// The top line shows the search display name and the second line the route's name.
			topTextView.setText(route.getSearchDisplayName());
			
			TextView detailTextView = (TextView)theView.findViewById(R.id.detail_view);
			detailTextView.setText(route.getName());
			return theView;
		}	
	}
	
	@Override
	public boolean isBarItemVisible(int itemId) {
		return itemId == R.id.action_pref;
	}
	
	@Override
	public boolean isBarItemChecked(int itemId) {
		if (itemId == R.id.action_pref) {
			// The checked state of the preference item mirrors whether this stop is preferred;
			// other items defer to BaseFragment.
			return Preferences.getInstance().isStopPreffered(this.stop.getIdentifier());
		}
		else {
			return super.isBarItemChecked(itemId);
		}
	}
	
	@Override
	public boolean handleActionForItem(int itemId) {
		return itemId == R.id.action_pref;
	}
	
	@Override
	public Drawable drawableForItem(int itemId) {
		// The icon is picked from the stop's preferred state for any item id, the selected one
		// when the stop is preferred.
		if (Preferences.getInstance().isStopPreffered(this.stop.getIdentifier())) {
			return getActivity().getResources().getDrawable(R.drawable.ic_pref_sel);
		}
		else{
			return getActivity().getResources().getDrawable(R.drawable.ic_pref);
		}
	}
	
	public void performActionForItem(int itemId) {
		Preferences pref = Preferences.getInstance();

		// Writes the negation of the current state, so a preferred stop becomes not preferred and
		// the reverse; itemId is not checked.
		pref.setStopPreffered(this.stop.getIdentifier(), !pref.isStopPreffered(this.stop.getIdentifier()));
	}
	

}
