/*
 * Parses numbers without throwing. Null, blank or malformed text gives the caller's default. The
 * text is trimmed first, so " 12 " parses as 12.
 */
package app.util;

import android.text.TextUtils;

/**
 * Lenient number parsing: null, empty or malformed text gives the default.
 */
public class NumberParser {

	public static int parseInt(String s, int def) {
		try {
			// A null s throws inside the try and so also returns def; "1.5" returns def because it
			// is not an int.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static int toInt(String s, int def) {
		return parseInt(s, def);
	}

	public static int stringToInt(String s, int def) {
		return parseInt(s, def);
	}

	public static int parse(String s, int def) {
		return parseInt(s, def);
	}

	public static float parseFloat(String s, float def) {
		try {
			return Float.parseFloat(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static double parseDouble(String s, double def) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static short parseShort(String s, short def) {
		try {
			return Short.parseShort(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static boolean isNumeric(String s) {
		// Needs at least one character and only digits, with no trimming: " 12" is false here
		// although parseInt accepts it.
		return !TextUtils.isEmpty(s) && TextUtils.isDigitsOnly(s);
	}

	public static boolean isNumber(String s) {
		return isNumeric(s);
	}

	// 11 digits starting with 1, the same test SettingsAccountActivity makes
	public static boolean isMobileNumber(String s) {
		return isNumeric(s) && s.length() == 11 && s.startsWith("1");
	}
}
