/*
 * Lets the user pick a city from a searchable list indexed by first letter and reports the choice.
 * onCreateView opens CityDataSource, builds the list with updateCityList, and attaches
 * ResultAdapter, whose SectionIndexer methods read the sections computed there. Typing in the
 * search field or changing its focus reloads the list, with all cities for empty text and keyword
 * matches otherwise, and refreshes the adapter. A tap passes the city to the
 * OnCitySelectedListener, when one is set, and pops the back stack. The data source is closed in
 * onPause and reopened in onResume.
 */
package fr.misavia.trans80;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import fr.misavia.trans80.model.City;
import fr.misavia.trans80.model.CityDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CitySelectionFragment extends BaseFragment implements TextWatcher{
	
	private CityDataSource dataSource;
	
	private List<City> cities;
	private ResultAdapter adapter;
	private ListView listview;
	private EditText searchEdit;
	private String searchText;
	
	private List<String> sections;
	private List<Integer> sectionIndexes;
	private Map<String,Integer> indexesBysections;
	
	/**
	 * Receives the chosen city just before the fragment pops the back stack.
	 */
	public interface OnCitySelectedListener{
		public void onCitySelected(City city);
	}
	
	private OnCitySelectedListener onCitySelectedListener;
	
	public OnCitySelectedListener getOnCitySelectedListener() {
		return onCitySelectedListener;
	}

	public void setOnCitySelectedListener(
			OnCitySelectedListener onCitySelectedListener) {
		this.onCitySelectedListener = onCitySelectedListener;
	}

	public CitySelectionFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View rootView = inflater.inflate(R.layout.city_selection_fragment, container, false);

		// The source must be open before updateCityList, which skips the reload while the source
		// reports closed.
		dataSource = new CityDataSource(getActivity());
		dataSource.open();
		
		updateCityList();
		
		listview = (ListView) rootView.findViewById(R.id.listview);
		adapter = new ResultAdapter();
		listview.setAdapter(adapter);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// The listener is optional; without one, a tap only pops the back stack.
					if(CitySelectionFragment.this.onCitySelectedListener!=null)
						CitySelectionFragment.this.onCitySelectedListener.onCitySelected(cities.get(position));
					
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					fragmentManager.popBackStack();
			}
		});
			
			
		searchEdit = (EditText) rootView.findViewById(R.id.edit_text);
		searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Gaining focus takes the current text as the search; losing it hides the
						// soft keyboard. Either way, the list is rebuilt.
						if(hasFocus)
							searchText = searchEdit.getEditableText().toString();
						else{
							InputMethodManager imm = ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
							imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
						}
						updateCityList();
						adapter.notifyDataSetChanged();
					}
				});
		searchEdit.addTextChangedListener(this);
		
		return rootView;
	}
	@Override
	public void onResume() {
		// Reopens the source closed in onPause so that searches work again on return.
		dataSource.open();
		super.onResume();
	}
	@Override
	public void onPause() {
		dataSource.close();
		// Clearing focus fires the focus listener after the source is closed, so its
		// updateCityList call returns without reloading.
		searchEdit.clearFocus();
		super.onPause();
	}
	
	/**
	 * Leaves the list and sections as they were while the source is closed. Otherwise it reloads
	 * the cities and rebuilds all three section structures from that same list, so they stay
	 * consistent.
	 */
	private void updateCityList(){
		if(!dataSource.isClosed()){
			if(searchText==null||searchText.length()==0){
				cities = dataSource.getAllCities();
			}
			else{
				cities = dataSource.getCitiesWithKeyword(searchText);
			}
			
			sections = new ArrayList<String>();
			sectionIndexes = new ArrayList<Integer>();
			indexesBysections = new HashMap<String,Integer>();
			
			// A section starts wherever the first letter changes, so names must be non-empty. For
			// example, "Abbeville, Albert, Bray" gives sections [A, B] starting at [0, 2]. The
			// comparison ignores case: the section keeps the letter's case as first seen, and the
			// index of a section is found by its upper-case letter.
			String letter = null;
			for(int i=0;i<cities.size();i++){
				City c = cities.get(i);
			    if(!(letter!=null&&letter.equalsIgnoreCase(c.getName().substring(0, 1)))){
			    	letter = c.getName().substring(0, 1);
			    	sections.add(letter);
			    	indexesBysections.put(letter.toUpperCase(), sections.size()-1);
			    	sectionIndexes.add(i);
			    }
			}
		}
	}
	
	private class ResultAdapter extends BaseAdapter implements SectionIndexer{

		@Override
		public int getCount() {
			// Returns 0 while no list has been loaded yet.
			return cities == null ? 0 : cities.size();
		}

		@Override
		public Object getItem(int position) {
			return cities.get(position);
		}

		@Override
		public long getItemId(int position) {			
			return cities.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if(row==null)
				row = CitySelectionFragment.this.getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
			TextView tv = (TextView) row.findViewById(android.R.id.text1);
			tv.setText(cities.get(position).getName());
			return row;
		}

		@Override
		public Object[] getSections() {
			return sections.toArray();
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// Maps a section to the list position of its first city; with sections [A, B] starting
			// at [0, 2], section 1 gives 2.
			return sectionIndexes.get(sectionIndex);
		}

		@Override
		public int getSectionForPosition(int position) {
			// Finds the section from the upper-cased first letter of the city at that position,
			// matching the upper-case keys stored in updateCityList.
			City c = (City) getItem(position);
			String l = c.getName().substring(0, 1);
			return indexesBysections.get(l.toUpperCase());
		}
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every edit reloads from the data source, so a query runs on each keystroke.
		searchText = searchEdit.getText().toString();
		updateCityList();
		adapter.notifyDataSetChanged();
    }

}
