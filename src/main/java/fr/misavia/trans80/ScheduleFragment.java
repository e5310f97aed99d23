/*
 * Shows the timetable home screen: saved favourites with a button to school timetables, and a
 * search box that swaps the favourites for a live result list while it has focus. Gaining focus
 * loads every city into searchResult. Each text change refills it from the route table when the
 * text parses as an integer, and from the city table otherwise, then redraws SearchAdapter. Losing
 * focus, which the Done key, the back button, a result tap and onPause all cause through
 * clearFocus, hides the keyboard, empties the box and the results, and brings the favourites back.
 * Tapping a result or a favourite stacks a detail fragment over this one in the content frame.
 */
package fr.misavia.trans80;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.misavia.trans80.model.City;
import fr.misavia.trans80.model.CityDataSource;
import fr.misavia.trans80.model.PreferredRouteAdapter;
import fr.misavia.trans80.model.Route;
import fr.misavia.trans80.model.RouteDataSource;
import fr.misavia.trans80.model.Searchable;
import fr.misavia.trans80.model.Stop;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements TextWatcher itself so the search box reports each edit straight to afterTextChanged.
 */
public class ScheduleFragment extends BaseFragment implements TextWatcher {
	
	private Button scholarButton;
	private EditText searchEdit;
	private View favoritView;
	private ListView searchListView;
	private TextView noPrefText;
	
	/**
	 * Holds no rows of its own; it reads searchResult directly.
	 */
	private SearchAdapter adapter;
	
	/**
	 * Mixed routes and cities shown by the search list, written by the focus listener and
	 * afterTextChanged and read by the click handler and SearchAdapter.
	 */
	private List<Searchable> searchResult;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout 
		View rootView = inflater.inflate(R.layout.schedule_fragment, container, false);		
		getActivity().setTitle("Horaires");
		
		searchResult = new ArrayList<Searchable>();
		
		noPrefText = (TextView)rootView.findViewById(R.id.no_fav_text);
		
		scholarButton = (Button)rootView.findViewById(R.id.scholar_btn);
		
		// Opens the school city picker over this screen; addToBackStack lets the back key return
		// here.
		scholarButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				Fragment fragment = new ScholarCitiesFragment();
				fragmentManager.beginTransaction()
								.add(R.id.content_frame, fragment)
								.addToBackStack(null)
								.commit();				
			}
		});
			
		searchEdit = (EditText)rootView.findViewById(R.id.edit_text);
		
		searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus starts a search whose first results are the whole city list,
				// before any text is typed.
				if(hasFocus) {
					// on commence une recherche
					// mettre à jour le tableau des recherches
					CityDataSource dataSource = new CityDataSource(getActivity());
					dataSource.open();
					List<City> result = dataSource.getAllCities();
					// Mettre à jour le tableau de résultat
					searchResult.clear();
					for(City city : result) {
						searchResult.add(city);
					}
					dataSource.close();
					// Search mode: the result list takes the place of the favourites and the
					// school button.
					searchListView.setVisibility(View.VISIBLE);
					favoritView.setVisibility(View.GONE);
					scholarButton.setVisibility(View.GONE);
				}else {
					// on arrête la recherche
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden here because focus can also be lost by a tap on a
					// result, not only by the Done key.
					imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
					// setText(null) fires afterTextChanged, which reloads every city for the empty
					// text, so the clear on the next line has to come after it for the closed
					// search to hold no rows.
					searchEdit.setText(null);
					searchResult.clear();
					searchListView.setVisibility(View.GONE);
					favoritView.setVisibility(View.VISIBLE);
					scholarButton.setVisibility(View.VISIBLE);
				}
			}
		});
		
		searchEdit.addTextChangedListener(this);
				
		adapter =  new SearchAdapter();
		searchListView = (ListView)rootView.findViewById(R.id.search_listview);
		
		searchListView.setAdapter(adapter);
		
		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row n maps to element n of searchResult, and the item is read before clearFocus
				// empties that list through the focus listener.
				Searchable item = searchResult.get(position);
				searchEdit.clearFocus();
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				Fragment fragment = null;
				// Matches only objects whose runtime class is exactly Route; every other result is
				// cast to City. For example, a route row opens the route screen with its
				// identifier, and a city row opens the city screen with the city name.
				if(item.getClass().getName().equals("fr.misavia.trans80.model.Route")) {
					fragment = new RouteSearchFragment();
					Bundle args = new Bundle();
					args.putSerializable("ROUTE_ID", ((Route)item).getIdentifier());
					fragment.setArguments(args);
				}else {
					fragment = new CitySearchFragment();
					Bundle args = new Bundle();
					args.putSerializable("CITY", ((City)item).getName());
					fragment.setArguments(args);
				}				
				fragmentManager.beginTransaction()
							   .add(R.id.content_frame, fragment)
							   .addToBackStack(null)
							   .commit();
			}
			
		});
		
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action is consumed; false leaves every other action to the default
				// handling.
				boolean result = false;
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					// Ferme le clavier et demande à la barre d'annuler la recherche
					searchEdit.clearFocus();
					result = true;
				}
				return result;
			}
			
		});
		
		// Préférences
		favoritView = rootView.findViewById(R.id.favorit_view);
		
		ListView favoritList = (ListView)rootView.findViewById(R.id.favorit_listview);
		
		// Favourites are read from a named shared preferences file opened in multi-process mode.
		final PreferredRouteAdapter favoritAdapter = new PreferredRouteAdapter(getActivity(), getActivity().getSharedPreferences("transdev", Context.MODE_MULTI_PROCESS));
		// The adapter is given the label that tells the user no favourites exist.
		favoritAdapter.noPrefText = noPrefText;
		favoritList.setAdapter(favoritAdapter);
		
		favoritList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				// Favourites come in three kinds, told apart by exact runtime class: a Route opens
				// the route screen, a Stop is passed whole as a Serializable to the stop screen,
				// and anything else is taken as a pair of city and school names.
				Object item = favoritAdapter.getItem(position);
				Fragment fragment = null;
				if (item.getClass().getName().equals("fr.misavia.trans80.model.Route")) {
					fragment = new RouteSearchFragment();
					Bundle args = new Bundle();
					args.putSerializable("ROUTE_ID", ((Route)item).getIdentifier());
					fragment.setArguments(args);
				}else if (item.getClass().getName().equals("fr.misavia.trans80.model.Stop")) {
					fragment = new StopDetailFragment();
					Bundle args = new Bundle();
					args.putSerializable("STOP", (Stop)item);
					fragment.setArguments(args);
				}else {
					// Any favourite that is neither a Route nor a Stop must be a Pair holding the
					// city name first and the school name second, or this cast fails.
					Pair<String, String> school = (Pair<String, String>)item;
					// Reserved characters are percent-encoded for the query string. For example,
					// "Le Crotoy" becomes "Le%20Crotoy" and "A|B" becomes "A%7CB". The raw names
					// are passed separately so that preference lookups match the stored values.
					String city = Uri.encode(school.first);
					String schoolTag = Uri.encode(school.second);
					// Builds the school timetable page address, with commune set to the city and
					// etablt set to the school.
					String url = "http://www.transport.example/html_particulier.php?commune=" + city + "&etablt=" + schoolTag;
					fragment = new ScholarWebFragment();
					Bundle args = new Bundle();
					args.putString(ScholarWebFragment.URL, url);
					args.putString(ScholarWebFragment.CITY, school.first);
					args.putString(ScholarWebFragment.SCHOOL, school.second);
					fragment.setArguments(args);
				}
				fragmentManager.beginTransaction()
				   .add(R.id.content_frame, fragment)
				   .addToBackStack(null)
				   .commit();
			}
			
		});
		
		// The label is set here once, from the count at the time the view is created.
		if(favoritAdapter.getCount() == 0) {
			noPrefText.setVisibility(View.VISIBLE);
		}else {
			noPrefText.setVisibility(View.GONE);
		}
		
		
		searchListView.setVisibility(View.GONE); // Ne pas voir si l'on ne fait pas de recherche	
		favoritView.setVisibility(View.VISIBLE); // Voir les préférences
		
		return rootView;
	}
	
	// Método do PAUSE -------------------------------------------------------------
	
	@Override
	public void onPause() {
		// Clearing focus runs the focus-loss path, so the search is closed and the keyboard hidden
		// before the fragment leaves the screen.
		searchEdit.clearFocus();
		super.onPause();
	}
	
	// Fonction associé à l'interface --------------------------------------------
	
	@Override
	public void afterTextChanged(Editable s) {
		// The box is read directly; this watcher is only registered on searchEdit, so it holds the
		// same text as s.
		String searchText = searchEdit.getText().toString();
		try {
			// Integer.parseInt picks the search. "12" or "-3" parse and search routes with that
			// keyword. "Amiens", "12b", the empty string and values beyond int range such as
			// "9999999999" throw and fall through to the city search.
			Integer.parseInt(searchText);
			// C'est un entier (Recherche de ligne)
			RouteDataSource dataSource = new RouteDataSource(getActivity());
			dataSource.open();
			List<Route> result = dataSource.getRoutesWithKeyword(searchText);
			// Mettre à jour le tableau de résultat  
			searchResult.clear();
			for(Route route : result) {
				searchResult.add(route);
			}
			dataSource.close();
		}catch (NumberFormatException e) {
			// C'est une ville (Recherche de ville)
			CityDataSource dataSource = new CityDataSource(getActivity());
			dataSource.open();
			List<City> result;
			// Empty text, as left by setText(null), lists every city instead of matching a
			// keyword.
			if(searchText.length() == 0) {
				result = dataSource.getAllCities();
			}else {
				result = dataSource.getCitiesWithKeyword(searchText);
			}
			// Mettre à jour le tableau de résultat
			searchResult.clear();
			for(City city : result) {
				searchResult.add(city);
			}
			dataSource.close();
		}
		// Runs after either branch so the list redraws from the refilled searchResult.
		adapter.notifyDataSetChanged();	
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	// Gestion du bouton retour -----------------------
	
	@Override
	public boolean processBackButton() {
		// Returns true when this back press closed a running search, and false when no search was
		// open, so the press is left to the caller.
		boolean result = false;
		if(searchEdit.isFocused()) { // il y a un recherche en cours
			// Ferme le clavier
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
			// clearFocus then runs the focus-loss path, which brings back the favourites and the
			// school button.
			searchEdit.setText(null);
			// Ferme la liste des recherche
			searchEdit.clearFocus();
			result = true;
		}
		return result;
	}
	
	// SearchAdapter -----------------------------------------------------------
	
	private class SearchAdapter extends BaseAdapter {
		
		/**
		 * Taken from the activity when onCreateView creates the adapter.
		 */
		LayoutInflater inflater = getActivity().getLayoutInflater();

		public SearchAdapter() {
			super();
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
			// Row ids are just positions; the click handlers use position, not id.
			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View newView = convertView;
			// A recycled row is reused as it is; only a missing row is inflated.
			if(convertView == null) {
				newView = inflater.inflate(R.layout.list_two_lines_row, parent, false);
			}
			
			Searchable searchItem = searchResult.get(pos);
			
			TextView textView = (TextView)newView.findViewById(R.id.text_view);
			textView.setText(searchItem.getSearchDisplayName());
			TextView detailView = (TextView)newView.findViewById(R.id.detail_view);
			String detailText = searchItem.getSearchDisplayDetail();
			// An empty detail string hides the second line. Visibility is set in both branches, so
			// a recycled row never keeps the state of the item it showed before.
			if(detailText.length() > 0) {
				detailView.setText(detailText);
				detailView.setVisibility(View.VISIBLE);
			}else {
				detailView.setVisibility(View.GONE);
			}
			
			return newView;
		}
	}
}
