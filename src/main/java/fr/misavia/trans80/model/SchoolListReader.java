package fr.misavia.trans80.model;

import android.util.Pair;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the option list of schools at a URL with SchoolListParserHandler.
 */
public class SchoolListReader {
	private final String url;
	private final SchoolListParserHandler handler = new SchoolListParserHandler();

	public SchoolListReader(String url) {
		this.url = url;
	}

	/**
	 * Throws on a network or parse failure.
	 */
	public void parse() throws Exception {
		InputStream input = new URL(url).openStream();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(input, handler);
		} finally {
			input.close();
		}
	}

	/**
	 * Pairs of (name, value), or null when the parse failed before the document started.
	 */
	public List<Pair<String, String>> getSchools() {
		return handler.getSchools();
	}
}
