package fr.misavia.trans80.model;

/**
 * A city of the network, or a city with school transport, searched by name.
 */
public class City extends BoundedArea implements Searchable {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSearchDisplayName() {
		return name;
	}

	public String getSearchDisplayDetail() {
		return "";
	}
}
