/*
 * Fetches the schools of one city and lists them, then opens a web page for the school the user
 * taps. onCreateView reads the city from the arguments, builds the list with an empty adapter, and
 * starts a thread that parses the remote list into schools. A runnable posted back to the activity
 * then hides the wait view and shows either the list or the no-result text. Each school is a pair:
 * the first element is the row label and the second is the key that onItemClick puts in the detail
 * query for a new ScholarWebFragment.
 */
package fr.misavia.trans80;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fr.misavia.trans80.model.SchoolListReader;

import java.util.List;

public class SchoolListFragment extends Fragment implements AdapterView.OnItemClickListener {
	public static final String CITY = "CITY";
	
	private String cityName;
	/**
	 * Written once by the loading thread and read by the adapter and onItemClick; until then it is
	 * null and getCount reports no rows.
	 */
	List<Pair<String, String>> schools;
	
	ListView listView;
	TextView noResultText;
	View waitView;
	Adapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		View rootView = inflater.inflate(R.layout.school_fragment, container, false);
		
		Bundle args = getArguments();
		// getArguments is dereferenced directly, so the fragment must be created with an arguments
		// bundle holding CITY.
		this.cityName = args.getString(CITY);
		
		this.noResultText = (TextView)rootView.findViewById(R.id.no_result_text);
		this.waitView = rootView.findViewById(R.id.wait_layout);
		
		this.listView = (ListView)rootView.findViewById(R.id.listview);
		
		this.adapter = new Adapter();
		this.listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(this);
		
		// Load the school list off the UI thread, then update the views on the UI thread
		final Activity activity = getActivity();
		(new Thread(new Runnable() {
			public void run() {
				// The city is percent-encoded so names with spaces or accents stay a single query
				// parameter.
				String url = "http://www.trans80.fr/scolaire-web-mobile.php?etape=1&commune=" + Uri.encode(SchoolListFragment.this.cityName);
				SchoolListReader reader = new SchoolListReader(url);
				try {
					reader.parse();
				} catch (Exception e) {
					// A parse failure is only printed; the code still reads getSchools, and a null
					// or empty result falls through to the no-result text.
					e.printStackTrace();
				}
				SchoolListFragment.this.schools = reader.getSchools();
				// The activity is captured before the thread starts because the views may only be
				// changed on the UI thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						SchoolListFragment.this.waitView.setVisibility(View.GONE);
						if (SchoolListFragment.this.schools == null || SchoolListFragment.this.schools.size() == 0) {
							SchoolListFragment.this.noResultText.setVisibility(View.VISIBLE);
						}
						else {
							SchoolListFragment.this.listView.setVisibility(View.VISIBLE);
							// Tells the list to call getCount and getView again now that schools
							// is filled.
							SchoolListFragment.this.adapter.notifyDataSetChanged();
						}
					}
				});
			}
		})).start();
		
		return rootView;
	}
	

	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		
		String city = Uri.encode(cityName);
		// The second element of each pair is the school key sent in the query string. Spaces, '|'
		// and the other reserved characters are percent-encoded here, so "A|B C" becomes "A%7CB%20C".
		String school = Uri.encode(schools.get(position).second);
		
		String url = "http://www.trans80.fr/html_particulier.php?commune=" + city + "&etablt=" + school;

		final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		ScholarWebFragment fragment = new ScholarWebFragment();
		Bundle args = new Bundle();
		args.putString("URL", url);
		args.putString("CITY", cityName);
		args.putString("SCHOOL", schools.get(position).second);
		fragment.setArguments(args);
		// add keeps this list under the new fragment, and addToBackStack lets Back remove it and
		// return here.
		fragmentManager.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
	}
	
	private class Adapter extends BaseAdapter {
		
		LayoutInflater inflater;
		
		public Adapter() {
			inflater = SchoolListFragment.this.getActivity().getLayoutInflater();
		}
		
		
		public int getCount() {
			return schools == null ? 0 : schools.size();
		}

		public Object getItem(int index) {
			return schools.get(index);
		}

		public long getItemId(int index) {
			return index;
		}
		
		public View getView(int position, View view, ViewGroup parent) {
			View theView = view;
			if (theView == null) {
				// A recycled row passed in by the list is reused; only when none is given is a
				// fresh row inflated.
				theView = inflater.inflate(R.layout.list_two_lines_row, parent, false);
			}
			Pair<String, String> school = schools.get(position);
		    TextView topTextView = (TextView)theView.findViewById(R.id.text_view);
		    topTextView.setText(school.first);
		    TextView detailTextView = (TextView)theView.findViewById(R.id.detail_view);
		    // The row layout has two lines, but a school only has a label, so the detail line is
		    // hidden.
		    detailTextView.setVisibility(View.GONE);
			return theView;
		}		
	}
}
