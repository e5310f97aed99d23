/*
 * Loads every stored news item once, when the view is built, then feeds them to a swiping pager
 * whose pages are created on demand. The caller's arguments pick the opening page.
 */
package fr.misavia.trans80;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.misavia.trans80.model.RssDataSource;
import fr.misavia.trans80.model.feeds.RssItem;

import java.util.List;

/**
 * Pages through the stored news items, opening at the one given under "index" (a position in the
 * order of RssDataSource.getAllItem).
 */
public class NewsDetailFragment extends BaseFragment {

	/**
	 * Filled in onCreateView before the adapter is set; the adapter reads it for both the page
	 * count and each page.
	 */
	List<RssItem> items;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.news_detail_fragment, container, false);

		RssDataSource dataSource = new RssDataSource(getActivity());
		dataSource.open();
		items = dataSource.getAllItem();
		// The source is closed right after reading, since the items stay in memory for the pager.
		dataSource.close();

		ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
		pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Fragment getItem(int position) {
				// Each page gets its item under "feed".
				NewsDetailPageFragment page = new NewsDetailPageFragment();
				Bundle args = new Bundle();
				// Each page carries its item serialized in its arguments, so the state pager can
				// rebuild it after destroying it.
				args.putSerializable("feed", items.get(position));
				page.setArguments(args);
				return page;
			}
		});
		// getArguments() must not be null; a missing "index" key yields 0, the first item.
		pager.setCurrentItem(getArguments().getInt("index"));

		return rootView;
	}
}
