package fr.misavia.trans80.model.feeds;

import android.content.Context;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the feed at a URL with RssParserHandler, which stores its items in rss.db.
 */
public class RssReader {
	private final String url;
	private final Context context;

	public RssReader(String url, Context context) {
		this.url = url;
		this.context = context;
	}

	/**
	 * Throws on a network or parse failure.
	 */
	public RssChannel parse() throws Exception {
		RssParserHandler handler = new RssParserHandler(context);
		InputStream input = new URL(url).openStream();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(input, handler);
		} finally {
			input.close();
		}
		return handler.getChannel();
	}
}
