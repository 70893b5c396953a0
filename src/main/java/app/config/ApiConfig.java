/*
 * Holds the server URLs as static fields that setBaseUrl rebuilds together from one host-and-port
 * prefix. The static block fills them once at class load, from the system properties or the local
 * defaults.
 */
package app.config;

/**
 * Server addresses. The host and port come from the system properties app.server.host and
 * app.server.port; the chat router host is HOST.
 */
public class ApiConfig {

	// "3" takes every default branch: "1" loads screens not in this app, and 2, 4-9 each drop or swap a feature it has
	public static String APP_ID = "3";

	/**
	 * Read once at class load; setBaseUrl never changes it, so it can differ from the host inside
	 * BASE_URL.
	 */
	public static String HOST = System.getProperty("app.server.host", "127.0.0.1");

	public static String EMPTY_TEXT = "";

	public static String BASE_URL;
	public static String IMAGE_URL;
	public static String UPLOAD_URL;
	public static String WEB_ROOT;
	public static String SHARE_URL;
	public static String USER_PAGE_URL;
	public static String PRIVACY_URL;
	public static String AGREEMENT_URL;

	static {
		// Runs after the field initializers, so every URL field is set before any other code reads
		// it.
		setBaseUrl("");
	}

	/**
	 * hostAndSlash is "host/" or "host:port/" without a scheme; "" restores the default.
	 */
	public static void setBaseUrl(String hostAndSlash) {
		if (hostAndSlash.length() == 0) {
			hostAndSlash = System.getProperty("app.server.host", "127.0.0.1") + ":"
					+ System.getProperty("app.server.port", "18080") + "/";
		}
		// Every URL derives from BASE_URL, and the page URLs from WEB_ROOT, so one call rewrites
		// all eight. IMAGE_URL gets no trailing slash, unlike UPLOAD_URL and WEB_ROOT.
		BASE_URL = "http://" + hostAndSlash;
		IMAGE_URL = BASE_URL + "image";
		UPLOAD_URL = BASE_URL + "upload/";
		WEB_ROOT = BASE_URL + "web/";
		SHARE_URL = WEB_ROOT + "share.html";
		USER_PAGE_URL = WEB_ROOT + "user.html";
		PRIVACY_URL = WEB_ROOT + "privacy.html";
		AGREEMENT_URL = WEB_ROOT + "agreement.html";
	}
}
