package fr.misavia.trans80.model.feeds;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The feed's channel: its title, description, link, the time it was read and its items.
 */
public class RssChannel {
	private String title;
	private String description;
	private String link;
	private Date pubDate;
	private List<RssItem> items = new ArrayList<RssItem>();

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}

	public void addItem(RssItem item) {
		items.add(item);
	}
}
