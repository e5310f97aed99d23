/*
 * Renders one news item passed as a serialized RssItem under the "feed" argument: its title, its
 * publication date formatted for France, and its HTML description in a web view with a transparent
 * background.
 */
package fr.misavia.trans80;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import fr.misavia.trans80.model.feeds.RssItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class NewsDetailPageFragment extends BaseFragment {

	RssItem item;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.news_details_page_fragment, container, false);
		DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy 'à' HH'h'mm", Locale.FRANCE);

		// Get the news data
		item = (RssItem) getArguments().getSerializable("feed");

		// Display news details
		TextView title = (TextView) rootView.findViewById(R.id.titleview);
		title.setText(item.getTitle());

		TextView pubDate = (TextView) rootView.findViewById(R.id.dateview);
		pubDate.setText("Le " + formatter.format(item.getPubDate()));

		WebView webView = (WebView) rootView.findViewById(R.id.webView);
		// The description is loaded as HTML with an empty base URL and UTF-8 encoding, so its
		// markup is rendered rather than shown as raw text.
		webView.loadDataWithBaseURL("", item.getDescription(), "text/html", "UTF-8", null);
		webView.setBackgroundColor(Color.TRANSPARENT);

		return rootView;
	}

}
