/*
 * Product record read from JSON, with typed getters over fixed keys, image address helpers and a
 * creator() Parser.
 */
package app.model;

import org.json.JSONObject;

import app.config.ApiConfig;

public class Product extends JsonRecord {
	public Product(String text) {
		super(text);
	}

	public Product(JSONObject json) {
		super(json);
	}

	public String getDescription() {
		return getString("des");
	}

	public String getGoodId() {
		return getString("goodid");
	}

	public int getId() {
		return getInt("id");
	}

	/**
	 * Follows the same rule as getImageUrl with "&w=300&h=300" appended, so pic "p.jpg" gives
	 * ApiConfig.BASE_URL + "upload/p.jpg&w=300&h=300".
	 */
	public String getThumbnailUrl() {
		String url = getString("pic");
		if (url.length() > 0) {
			if (url.startsWith("http://")) {
				return getString("pic") + "&w=300&h=300";
			} else {
				return ApiConfig.BASE_URL + "upload/" + getString("pic") + "&w=300&h=300";
			}
		} else {
			return "";
		}
	}

	public String getImageUrl() {
		String url = getString("pic");
		if (url.length() > 0) {
			if (url.startsWith("http://")) {
				return getString("pic");
			} else {
				return ApiConfig.BASE_URL + "upload/" + getString("pic");
			}
		} else {
			return "";
		}
	}

	public String getPrice() {
		return getString("price");
	}

	public int getQty() {
		return getInt("qty");
	}

	public String getTitle() {
		return getString("title");
	}

	public static Parser<Product> creator() {
		return new Parser<Product>() {

			@Override
			public Product parse(JSONObject json) {
				return new Product(json);
			}
		};
	}
}
