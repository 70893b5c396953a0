/*
 * Banner record read from JSON, with typed getters over fixed keys and a creator() Parser that
 * wraps each JSON object.
 */
package app.model;

import org.json.JSONObject;

import app.config.ApiConfig;

public class Banner extends JsonRecord {

	public Banner(String text) {
		super(text);
	}

	public Banner(JSONObject json) {
		super(json);
	}

	public String getChannel() {
		return getString("channel");
	}

	public int getId() {
		return getInt("id");
	}

	public String getLocation() {
		return getString("location").toLowerCase();
	}

	/**
	 * Builds the image address from the stored key as a query parameter, so imgkey "abc" gives
	 * ApiConfig.IMAGE_URL + "?key=abc".
	 */
	public String getImageUrl() {
		String key = getString("imgkey");
		return ApiConfig.IMAGE_URL + "?key=" + key;
	}

	public boolean isEnabled() {
		return getBoolean("enabled");
	}

	public String getTitle() {
		return getString("title");
	}

	public String getUrl() {
		return getString("url");
	}

	public static Parser<Banner> creator() {
		return new Parser<Banner>() {

			@Override
			public Banner parse(JSONObject json) {
				return new Banner(json);
			}
		};
	}
}
