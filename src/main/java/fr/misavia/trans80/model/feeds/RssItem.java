/*
 * Bean for one feed item, serializable so it can travel in a Bundle, as NewsDetailFragment does
 * for each pager page.
 */
package fr.misavia.trans80.model.feeds;

import java.io.Serializable;
import java.util.Date;

/**
 * One news item of the feed, as stored in rss.db. The guid is kept as the identifier.
 */
public class RssItem implements Serializable {
	/**
	 * Kept fixed so serialized items still read back after compatible field changes; changing it
	 * makes earlier serialized forms unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Row id of the stored item, separate from identifier.
	 */
	private long id;
	private String category;
	private String description;
	private String identifier;
	private String link;
	/**
	 * java.util.Date is itself Serializable, as are the String and long fields, so every field
	 * serializes with the item.
	 */
	private Date pubDate;
	private String title;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getLink() {
		return link;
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
