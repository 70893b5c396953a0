/*
 * Reads an update record: description, forced flag, checksum, download URL and version code.
 */
package app.model;

import app.config.ApiConfig;
import org.json.JSONObject;

public class VersionInfo extends JsonRecord {

	public VersionInfo(JSONObject record) {
		super(record);
	}

	public VersionInfo(String json) {
		super(json);
	}

	public String getDescription() {
		return getString("des");
	}

	public boolean isForced() {
		return getBoolean("flag");
	}

	public String getMd5() {
		return getString("md5");
	}

	public String getUrl() {
		String url = getString("url");
		// A case-insensitive http prefix, which also covers https, keeps the URL as given; a
		// relative path gets BASE_URL prepended.
		if (url.toLowerCase().startsWith("http"))
			return url;
		return ApiConfig.BASE_URL + url;
	}

	public int getVersionCode() {
		return getInt("version");
	}
}
