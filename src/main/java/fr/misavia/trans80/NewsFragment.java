/*
 * Lists the stored news items, with the time of the last feed update shown above them. That time
 * comes from the RSS_PUBDATE long in the transdev shared preferences. While the fragment is
 * resumed, it listens for changes to that key and then reloads both the header and the items from
 * the RSS data source. Tapping a row opens a news detail screen on the back stack and passes only
 * the row's position.
 */
package fr.misavia.trans80;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fr.misavia.trans80.model.RssDataSource;
import fr.misavia.trans80.model.feeds.RssItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NewsFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	private RssDataSource dataSource;
	private List<RssItem> items;
	private ListView listview;
	private NewsAdapter adapter;
	private SharedPreferences settings;
	private TextView pubDateView;
	private DateFormat formatter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.news_fragment, container, false);

		// Set a title for the main activity
		getActivity().setTitle("Actualités");

		formatter = new SimpleDateFormat("dd/MM/yyyy 'à' HH'h'mm", Locale.FRANCE);

		// MODE_MULTI_PROCESS lets values written by another process be picked up; a missing
		// RSS_PUBDATE defaults to 0, which formats as the start of the Unix epoch in the device
		// time zone.
		settings = getActivity().getSharedPreferences("transdev", Context.MODE_MULTI_PROCESS);
		Date pubDate = new Date(settings.getLong("RSS_PUBDATE", 0));

		// Get the data
		dataSource = new RssDataSource(getActivity());
		pubDateView = (TextView) rootView.findViewById(R.id.message_text);
		pubDateView.setText("Mise à jour le " + formatter.format(pubDate));
		// The source is opened here for the first load and opened again in onResume; onPause
		// closes it, so the reload in onSharedPreferenceChanged runs while it is open.
		dataSource.open();
		items = dataSource.getAllItem();

		listview = (ListView) rootView.findViewById(R.id.listview);
		adapter = new NewsAdapter();
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				FragmentManager fm = getActivity().getSupportFragmentManager();
				Bundle bundle = new Bundle();
				// Only the list position is passed under "index", not the item itself.
				bundle.putInt("index", position);
				NewsDetailFragment newsDetailFragment = new NewsDetailFragment();
				newsDetailFragment.setArguments(bundle);
				fm.beginTransaction().add(R.id.content_frame, newsDetailFragment).addToBackStack(null).commit();

			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		dataSource.open();
		// The listener is registered only between onResume and onPause, and onResume does not
		// reload, so an update written while paused is not shown until the view is created again.
		settings.registerOnSharedPreferenceChangeListener(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		dataSource.close();
		settings.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Changes to any other key in the same preferences file are ignored.
		if (key.equals("RSS_PUBDATE")) {
			Date pubDate = new Date(settings.getLong("RSS_PUBDATE", 0));
			pubDateView.setText("Mise à jour le " + formatter.format(pubDate));
			// The items field is replaced, and the adapter reads that field on every call, so
			// notifyDataSetChanged is enough to show the new list.
			items = dataSource.getAllItem();
			adapter.notifyDataSetChanged();
		}
	}

	private class NewsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are the items' own ids, not their positions.
			return items.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(R.layout.news_item, parent, false);
			}

			RssItem item = items.get(position);

			TextView titleView = (TextView) view.findViewById(R.id.title_text);
			titleView.setText(item.getTitle());

			TextView detailView = (TextView) view.findViewById(R.id.detail_text);
			detailView.setText("Le " + formatter.format(item.getPubDate()));

			return view;
		}

	}

}
