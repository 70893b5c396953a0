/*
 * Coupon record read from JSON, with typed getters over fixed keys and a creator() Parser that
 * wraps each JSON object.
 */
package app.model;

import org.json.JSONObject;

public class Coupon extends JsonRecord {
	public Coupon(String text) {
		super(text);
	}

	public Coupon(JSONObject json) {
		super(json);
	}

	/**
	 * Boxes the JSON boolean into a Boolean.
	 */
	public Boolean isActived() {
		return getBoolean("actived");
	}

	public int getAmount() {
		return getInt("amount");
	}

	public String getExpiryDate() {
		return getString("expirydate");
	}

	public int getId() {
		return getInt("id");
	}

	public String getLimits() {
		return getString("limits");
	}

	public String getTitle() {
		return getString("title");
	}

	public static Parser<Coupon> creator() {
		return new Parser<Coupon>() {

			@Override
			public Coupon parse(JSONObject json) {
				return new Coupon(json);
			}
		};
	}
}
