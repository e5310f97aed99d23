/*
 * Builds an RssChannel from a SAX pass over an RSS feed while replacing the stored feed items.
 * startDocument opens the data source and deletes every stored item, and endDocument closes it.
 * startElement opens the channel at the first "channel" element and an item at each "item" inside
 * it. characters gathers text, and endElement gives the trimmed text to the open item, or
 * otherwise to the channel. getChannel returns null until a "channel" element has been seen.
 */
package fr.misavia.trans80.model.feeds;

import android.content.Context;

import fr.misavia.trans80.model.RssDataSource;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssParserHandler extends DefaultHandler
{
	private RssChannel channel;
	private RssItem currentItem;
	private final DateFormat formatter;
	private String foundString;
	private final RssDataSource dataSource;
	
	public RssParserHandler(Context context)
	{
		super();
		
		// French day and month names are expected; text in any other form yields a null pub date.
		formatter = new SimpleDateFormat("EEEE, dd MMMM, yyyy - HH:mm", Locale.FRANCE);
		dataSource = new RssDataSource(context);
	}
	
	public RssChannel getChannel()
	{
		return channel;
	}
	
	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		dataSource.open();
		List<RssItem> everything = dataSource.getAllItem();
		for(RssItem item : everything)
			dataSource.deleteItem(item);
	}
	
	@Override
	public void endDocument() throws SAXException
	{
		dataSource.close();
		super.endDocument();
	}
	
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
	{
		// Tags are matched by qualified name. An item opening inside another item is ignored
		// because currentItem is already set.
		if(channel == null)
		{
			if("channel".equals(name))
				channel = new RssChannel();
		}
		else
		{
			if(currentItem == null)
			{
				if("item".equals(name))
					currentItem = new RssItem();
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		// Text is gathered across characters calls and reset after each closing tag, so a parent's
		// closing tag sees only the text after its last child.
		foundString = foundString == null ? "" : foundString.trim();
		if(currentItem != null)
		{			
			if("title".equals(name))
			{
				currentItem.setTitle(foundString);
			}
			else if("description".equals(name))
			{
				currentItem.setDescription(foundString);
			}
			else if("link".equals(name))
			{
				currentItem.setLink(foundString);
			}
			else if("guid".equals(name))
			{
				currentItem.setIdentifier(foundString);
			}
			else if("category".equals(name))
			{
				currentItem.setCategory(foundString);
			}
			else if("pubDate".equals(name))
			{
				currentItem.setPubDate(stringToDate(foundString));
			}
			else if("item".equals(name))
			{
				// Items whose pubDate is missing or failed to parse are dropped. The guid lookup
				// only finds items created earlier in this same feed, since startDocument cleared
				// the store.
				if(currentItem.getPubDate() != null)
				{
					// Verify if there is an existing item with the same id
					RssItem item = dataSource.getItemWithGuid(currentItem.getIdentifier());
					
					// If not add a new one to the core data
					if(item == null)
					{
						item = dataSource.createItem(currentItem.getCategory(), currentItem.getDescription(), currentItem.getIdentifier(), currentItem.getLink(), currentItem.getPubDate(), currentItem.getTitle());
					}
					
					channel.addItem(item);
				}
				currentItem = null;
			}
		}
		else if(channel != null)
		{
			if("title".equals(name))
			{
				channel.setTitle(foundString);
			}
			else if("description".equals(name))
			{
				channel.setDescription(foundString);
			}
			else if("link".equals(name))
			{
				channel.setLink(foundString);
			}
			else if("channel".equals(name))
			{
				// The channel's date is the time of parsing, not a value from the feed.
				channel.setPubDate(new Date());
			}
		}
        foundString = null;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if(foundString == null)
			foundString = new String(ch, start, length);
		else
			foundString += new String(ch, start, length);
	}
	
	private Date stringToDate(String string)
	{
		Date ret = null;
		try
		{
			ret = formatter.parse(string);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
}
