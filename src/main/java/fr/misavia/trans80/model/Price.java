package fr.misavia.trans80.model;

/**
 * The price of a ticket unit for a price code and an age category.
 */
public class Price {
	private long id;
	private String priceCode;
	private String age;
	private String unit;
	private double price;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setPriceCode(String priceCode) {
		this.priceCode = priceCode;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}
}
