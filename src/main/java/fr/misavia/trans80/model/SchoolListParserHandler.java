/*
 * SAX handler that collects every option element of a parsed document as a pair of its text and
 * its value attribute. For example, an option with value 12 and text School A gives Pair("School
 * A", "12"). startDocument creates a fresh list, so getSchools returns null until parsing has
 * begun.
 */
package fr.misavia.trans80.model;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SchoolListParserHandler extends DefaultHandler {

	private String          schoolTag;
	private String			foundString;	
	List<Pair<String, String>> schools;
	
	public List<Pair<String, String>> getSchools() {
		return schools;
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		schools = new ArrayList<Pair<String, String>>();
	}
	
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if("option".equals(qName)) {
			schoolTag = attributes.getValue("value");
		}
		// Reset string
		foundString = null;
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if("option".equals(qName)) {
			schools.add(new Pair<String, String>(foundString, schoolTag));
		}
		
		// Reset string
		foundString = null;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// The parser may deliver one element's text in several chunks, so they are joined until
		// the element ends; the reset in startElement keeps text from earlier elements out.
		if(foundString == null) {
			foundString = new String(ch, start, length);
		} else {
			foundString += new String(ch, start, length);
		}
	}
}
