package fr.misavia.trans80;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import fr.misavia.trans80.model.MapCitiesDataSource;
import fr.misavia.trans80.model.MapCity;
import fr.misavia.trans80.model.Stop;
import fr.misavia.trans80.model.StopsDataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the stops in the visible map region, plus a city search list over the map. The fragment is
 * itself the search field's TextWatcher.
 */
public class MapStopsFragment extends BaseFragment implements TextWatcher {

	/* Cities coordinates */
	static final LatLng AMIENS = new LatLng(49.894067, 2.295753);

	private GoogleMap mMap;

	private EditText searchEdit;
	private ListView searchListView;
	private List<MapCity> searchResult;
	private SearchAdapter adapter;

	/**
	 * Each shown stop paired with its marker. It is rebuilt on every camera change, except for the
	 * pair whose info window is open, which is kept so the open window survives the refresh.
	 */
	List<Pair<Stop, Marker>> displayedStops;
	private StopsDataSource dataSource;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.d("MapStopsFragment", "onCreateView");

		searchResult = new ArrayList<MapCity>();
		displayedStops = new ArrayList<Pair<Stop, Marker>>();

		// Define the root view
		View rootView = inflater.inflate(R.layout.map_fragment, container, false);

		// Set a title for the main activity
		getActivity().setTitle("Arrêts");

		// Update map
		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
		// mMap can be null. setUpMap and the list click check it before use, and onLocationChanged
		// is only reached after setUpMap's check.
		mMap = mapFragment.getMap();
		dataSource = new StopsDataSource(getActivity());
		// Opened here and again in onResume, closed in onPause. The camera listener does not use
		// this source; it opens its own on each call.
		dataSource.open();

		// The search edit text
		searchEdit = (EditText) rootView.findViewById(R.id.edit_text);
		searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus loads every city and shows the list. Losing focus hides the
				// keyboard, clears the text and hides the list.
				if (hasFocus) {

					MapCitiesDataSource source = new MapCitiesDataSource(getActivity());
					source.open();
					List<MapCity> result = source.getAllCities();
					// The list is filled in place because SearchAdapter reads this same list
					// object.
					MapStopsFragment.this.searchResult.clear();
					for (MapCity item : result)
						MapStopsFragment.this.searchResult.add(item);
					source.close();
					adapter.notifyDataSetChanged();
					MapStopsFragment.this.searchListView.setVisibility(View.VISIBLE);

				} else {

					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
					// Setting the text triggers afterTextChanged, which refills searchResult with
					// all cities. The clear below must come after this call, or the hidden list
					// would keep every city.
					searchEdit.setText(null);
					MapStopsFragment.this.searchResult.clear();
					MapStopsFragment.this.searchListView.setVisibility(View.GONE);

				}
			}
		});
		searchEdit.addTextChangedListener(this);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the Done action is consumed. Clearing focus runs the focus listener's hide
				// branch.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					searchEdit.clearFocus();
					handled = true;
				}
				return handled;
			}
		});

		// Adapter
		adapter = new SearchAdapter();

		// The search list view
		searchListView = (ListView) rootView.findViewById(R.id.listview);
		searchListView.setAdapter(adapter);
		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position indexes searchResult directly, matching SearchAdapter.
				MapCity city = searchResult.get(position);

				// Clearing focus hides the list and keyboard through the focus listener before the
				// camera moves.
				searchEdit.clearFocus();

				// Animate the map so that the selected city appears on screen
				if (mMap != null) {
					LatLng coords = new LatLng(city.getLatitude(), city.getLongitude());
					CameraPosition cameraPosition = new CameraPosition.Builder().target(coords).zoom(12.3f).bearing(0).tilt(0).build();
					mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				}

			}
		});

		return rootView;
	}

	@Override
	public void onStart() {

		// Runs on every start, so the camera is reset to Amiens, the map listeners are replaced
		// and a new location lookup is started each time.
		setUpMap();

		super.onStart();
	}

	@Override
	public void onResume() {
		dataSource.open();

		super.onResume();
	}

	@Override
	public void onPause() {
		dataSource.close();
		// Hides the search list and keyboard through the focus listener.
		searchEdit.clearFocus();

		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Remove the map fragment
		try {
			// The layout's map fragment belongs to this fragment's child fragment manager and is
			// removed there when this view goes. Any exception here, such as committing after
			// state is saved, is only printed.
			SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.remove(mapFragment);
			ft.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets up the map only when mMap exists and Play services report SUCCESS. Otherwise the search
	 * field is made INVISIBLE, which keeps its layout space.
	 */
	private void setUpMap() {
		// Only set up the map when it exists and Google Play services are
		// available
		if ((mMap != null) && (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS)) {

			// Move the camera instantly to Amiens with a zoom of 12.3.
			CameraPosition cameraPosition = new CameraPosition.Builder().target(AMIENS).zoom(12.3f).build();
			// An instant move, unlike the animated jumps used for a city or the user's location.
			mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

			// Listen to change of the camera
			mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				// Every camera change removes all markers except the one with an open window, then
				// adds markers for the stops in the new visible region.
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {

					// Keep the stop whose info window is shown, remove the
					// other markers
					Pair<Stop, Marker> displayedStop = null;
					for (Pair<Stop, Marker> p : displayedStops) {
						if (p.second.isInfoWindowShown()) {
							displayedStop = p;
						} else
							p.second.remove();
					}
					displayedStops.clear();

					// Re-add the stop that was displayed
					if (displayedStop != null)
						displayedStops.add(displayedStop);

					// Query the stops of the visible region from the database
					// for display on the map
					StopsDataSource dataSource = new StopsDataSource(getActivity());
					dataSource.open();
					List<Stop> stops = dataSource.getStopsForRegion(mMap.getProjection().getVisibleRegion());
					for (Stop stop : stops) {

						// Ignore the stop that was already displayed
						if (displayedStop != null) {
							// Skip the kept stop so it does not get a second marker.
							if (displayedStop.first.getId() == stop.getId())
								continue;
						}

						// Add a marker for the stop
						Marker marker = mMap.addMarker(stop.getMarkerOptions(getActivity()));

						// Add the stop/marker pair to the set of displayed
						// stops
						displayedStops.add(new Pair<Stop, Marker>(stop, marker));

					}
					dataSource.close();

				}
			});

			// Register a listener for info window events
			mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					// Markers are matched by their id string to find the clicked stop.
					for (Pair<Stop, Marker> p : displayedStops) {

						// Compare the marker of the clicked window with the
						// marker of the pair
						if (p.second.getId().equals(marker.getId())) {

							// Start the stop detail fragment
							FragmentManager fm = getActivity().getSupportFragmentManager();
							Fragment fragment = new StopDetailFragment();
							Bundle args = new Bundle();
							// The detail fragment receives the whole Stop, serialized under
							// "STOP".
							args.putSerializable("STOP", p.first);
							fragment.setArguments(args);
							fm.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();

							break;
						}
					}
				}
			});

			// Disable the +/- buttons
			mMap.getUiSettings().setZoomControlsEnabled(false);

			// Set the map to display the current location of the user
			mMap.setMyLocationEnabled(true);

			// Look for the current location of the user
			final Activity activity = getActivity();
			new Thread(new Runnable() {
				// The last known location is read off the UI thread and applied on it.
				// getBestProvider with true returns only enabled providers, or null when none is
				// enabled. This is a single lookup, not a subscription to updates.
				@Override
				public void run() {
					LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
					if (locationManager != null) {
						Criteria criteria = new Criteria();
						String provider = locationManager.getBestProvider(criteria, true);
						if (provider != null) {
							final Location location = locationManager.getLastKnownLocation(provider);
							if (location != null) {
								// Call the event handler on the GUI thread
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										onLocationChanged(location);
									}
								});
							}
						}
					}
				}
			}).start();

		} else {
			// If no map is available, hide the search field
			searchEdit.setVisibility(View.INVISIBLE);

		}
	}

	/**
	 * Animates to the given location at zoom 12.3, the same zoom as a city jump. The bearing comes
	 * from the fix. mMap must be non-null.
	 */
	public void onLocationChanged(Location location) {
		double lat = location.getLatitude();
		double lng = location.getLongitude();
		LatLng coords = new LatLng(lat, lng);

		// Animate the map so that the current location of the user appears on
		// screen
		CameraPosition cameraPosition = new CameraPosition.Builder().target(coords).zoom(12.3f).bearing(location.getBearing()).tilt(0).build();
		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Reads the field itself rather than s. Empty text lists every city; anything else is matched
	 * as a keyword.
	 */
	@Override
	public void afterTextChanged(Editable s) {

		// Update search result
		String searchText = searchEdit.getText().toString();

		MapCitiesDataSource dataSource = new MapCitiesDataSource(getActivity());
		dataSource.open();
		List<MapCity> result;
		if (searchText.length() == 0)
			result = dataSource.getAllCities();
		else
			result = dataSource.getCitiesWithKeyword(searchText);
		searchResult.clear();
		for (MapCity item : result)
			searchResult.add(item);
		dataSource.close();

		// Notify changes
		adapter.notifyDataSetChanged();

	}

	/**
	 * Returning null from both methods makes the map fall back to its default info window.
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		public CustomInfoWindowAdapter() {
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}

	}

	/**
	 * Reads searchResult live, so callers only change that list and notify. The item id is the
	 * position.
	 */
	private class SearchAdapter extends BaseAdapter {

		LayoutInflater inflater;

		public SearchAdapter() {
			this.inflater = getActivity().getLayoutInflater();
		}

		@Override
		public int getCount() {
			return searchResult.size();
		}

		@Override
		public Object getItem(int position) {
			return searchResult.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.list_two_lines_row, parent, false);
			}

			MapCity city = searchResult.get(position);
			TextView textview = (TextView) view.findViewById(R.id.text_view);
			textview.setText(city.getName());

			TextView detailview = (TextView) view.findViewById(R.id.detail_view);
			// The row layout has two lines; only the city name is used.
			detailview.setVisibility(View.GONE);

			return view;
		}

	}

	/**
	 * Returns true when the back press was consumed by leaving the search field. False lets the
	 * caller handle it.
	 */
	@Override
	public boolean processBackButton() {
		boolean result = false;
		if (searchEdit.isFocused()) {

			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
			searchEdit.setText(null);
			searchEdit.clearFocus();

			result = true;
		}
		return result;
	}

}
