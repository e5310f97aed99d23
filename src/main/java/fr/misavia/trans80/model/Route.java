/*
 * Route bean whose search text is built from its fields to meet the Searchable interface.
 */
package fr.misavia.trans80.model;

/**
 * A bus line: its number (identifier), name and colour.
 */
public class Route extends BoundedArea implements Searchable {
	private String identifier;
	private String name;
	private String colorCode;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getColorCode() {
		return colorCode;
	}

	public void setColorCode(String colorCode) {
		this.colorCode = colorCode;
	}

	public String getSearchDisplayName() {
		// Search shows "Ligne " followed by the identifier; e.g. identifier "12" gives "Ligne 12".
		return "Ligne " + identifier;
	}

	public String getSearchDisplayDetail() {
		// A null name becomes an empty detail, so search never shows "null" here.
		return name == null ? "" : name;
	}
}
