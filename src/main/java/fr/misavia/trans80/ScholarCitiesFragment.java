/*
 * Lets the user pick a city for school timetables: a search box filters the cities from
 * ScholarCitiesDataSource, and a tapped city opens SchoolListFragment with that city's name. Focus
 * drives the screen. Gaining it loads every city and shows the result list in place of the help
 * message. Losing it, through the Done key, a row tap or onPause, hides the keyboard, clears the
 * text and the results, and shows the message again. Each edit refills searchResult, either from a
 * keyword search or, when the box is empty, from the full list, then redraws SearchAdapter.
 */
package fr.misavia.trans80;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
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

import fr.misavia.trans80.model.City;
import fr.misavia.trans80.model.ScholarCitiesDataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe utilisée pour la recherche d'une ville
 *
 */

public class ScholarCitiesFragment extends Fragment implements TextWatcher {
	
	private EditText searchEdit;
	private ListView searchListView;
	private TextView messageView;

	private SearchAdapter adapter;

	/**
	 * Rows for the list, written by the focus listener and afterTextChanged and read by the click
	 * handler and SearchAdapter.
	 */
	private List<City> searchResult;

	// Méthodes du cycle de vie ------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout 
		View rootView = inflater.inflate(R.layout.scholar_cities, container, false);		
		getActivity().setTitle("Horaires");
		
		searchResult = new ArrayList<City>();		
			
		searchEdit = (EditText)rootView.findViewById(R.id.edit_text);
		searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					// on commence une recherche
					// mettre à jour le tableau des recherches
					ScholarCitiesDataSource dataSource = new ScholarCitiesDataSource(getActivity());
					dataSource.open();
					List<City> result = dataSource.getAllCities();
					// Mettre à jour le tableau de résultat
					searchResult.clear();
					for(City city : result) {
						searchResult.add(city);
					}
					dataSource.close();
					// Redraws at once so the full city list shows as soon as the box gains focus,
					// before any text is typed.
					adapter.notifyDataSetChanged();
					searchListView.setVisibility(View.VISIBLE);
					messageView.setVisibility(View.GONE);
				}else {
					// on arrête la recherche
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
					// setText(null) fires afterTextChanged, which reloads every city, so the clear
					// that follows is what leaves the closed search with no rows.
					searchEdit.setText(null);
					searchResult.clear();
					searchListView.setVisibility(View.GONE);
					messageView.setVisibility(View.VISIBLE);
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
				// Read before clearFocus, because the focus listener empties searchResult.
				City item = searchResult.get(position);
				searchEdit.clearFocus();
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				Fragment fragment = new SchoolListFragment();
				Bundle args = new Bundle();
				// The city name is passed as a plain string under the CITY key.
				args.putString("CITY", item.getName());
				fragment.setArguments(args);
				fragmentManager.beginTransaction()
				.add(R.id.content_frame, fragment)
				.addToBackStack(null)
				.commit();
			}

		});

		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only Done is consumed; clearing focus then closes the search through the focus
				// listener.
				boolean result = false;
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					// Ferme le clavier et demande à la barre d'annuler la recherche
					searchEdit.clearFocus();
					result = true;
				}
				return result;
			}

		});
		
		messageView = (TextView)rootView.findViewById(R.id.message_text);		
		
		searchListView.setVisibility(View.GONE); // Ne pas voir si l'on ne fait pas de recherche	
		messageView.setVisibility(View.VISIBLE); // Voir le message

		return rootView;
	
	}
	
	// Método do PAUSE -------------------------------------------------------------

	@Override
	public void onPause() {
		// Closes any running search and hides the keyboard before the fragment leaves the screen.
		searchEdit.clearFocus();
		super.onPause();
	}
	
	
	// Fonction associé à l'interface --------------------------------------------
	@Override
	public void afterTextChanged(Editable s) {
		String searchText = searchEdit.getText().toString();
		ScholarCitiesDataSource dataSource = new ScholarCitiesDataSource(getActivity());
		dataSource.open();
		List<City> result;
		// Empty text, as set when the search closes, lists every city; any other text is passed on
		// as a keyword.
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
		
		// Runs after every refill so the list redraws from the new searchResult.
		adapter.notifyDataSetChanged();				
	}	


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	// SearchAdapter -----------------------------------------------------------

	private class SearchAdapter extends BaseAdapter {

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
			// Row ids are just positions in searchResult.
			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View newView = convertView;
			if(convertView == null) {
				newView = inflater.inflate(R.layout.list_two_lines_row, parent, false);
			}

			City searchItem = searchResult.get(pos);

			TextView textView = (TextView)newView.findViewById(R.id.text_view);
			textView.setText(searchItem.getName());
			TextView detailView = (TextView)newView.findViewById(R.id.detail_view);
            // City rows have no detail text, so the second line is hidden every time, recycled
            // rows included.
            detailView.setVisibility(View.GONE);
			return newView;
		}
	}
}
