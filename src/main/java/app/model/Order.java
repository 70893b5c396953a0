/*
 * Order record read from JSON, whose "good" key holds a nested product as text. The title,
 * description and image getters parse that text into a Product on every call. The "date" string is
 * read with Date.parse, both to format it and to test whether that moment has passed.
 */
package app.model;

import java.util.Date;

import org.json.JSONObject;

import app.util.DateFormatter;

public class Order extends JsonRecord {
	public Order(String text) {
		super(text);
	}

	public Order(JSONObject json) {
		super(json);
	}

	public String getDescription() {
		JsonRecord product = getGood();
		return product != null ? product.getString("des") : "";
	}

	public Product getGood() {
		return new Product(getString("good"));
	}

	public String getGoodId() {
		return getString("goodid");
	}

	public String getGoodImage() {
		Product product = getGood();
		return product != null ? product.getImageUrl() : "";
	}

	public int getQty() {
		return getInt("qty");
	}

	public String formatDate(String format) {
		long mills = Date.parse(getString("date"));
		return DateFormatter.format(mills, format);
	}

	/**
	 * Compares goodid with a fixed product id; isGoodTwo does the same with another.
	 */
	public Boolean isGoodOne() {
		return getGoodId().equals("a4411af6-1a23-4f3d-9dd9-7b0ed7584dcc");
	}

	public Boolean isExpired() {
		long mills = Date.parse(getString("date"));
		return System.currentTimeMillis() > mills;
	}

	public Boolean isGoodTwo() {
		return getGoodId().equals("42dbe655-0e10-4574-87fa-f49ee52d9ba1");
	}

	public static Parser<Order> creator() {
		return new Parser<Order>() {

			@Override
			public Order parse(JSONObject json) {
				return new Order(json);
			}
		};
	}

	public String getTitle() {
		JsonRecord product = getGood();
		return product != null ? product.getString("title") : "";
	}
}
