/*
 * Holds small static helpers. They format dates, turn a URL into a file name, convert dp to px,
 * find an index and copy a file. toFileName is what VoiceLoader uses for cache names, so changing
 * it moves every cached file. The many aliases all forward to one method each, so they always
 * agree.
 */
package app.util;

import android.content.res.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Collection;

/**
 * Date, size and file-name helpers.
 */
public class DateFormatter {

	public static String format(long millis, String pattern) {
		return DateUtils.formatMillis(millis, pattern);
	}

	/**
	 * Time of day for today, month and day otherwise.
	 */
	public static String formatTimestamp(long millis) {
		String day = format(System.currentTimeMillis(), "yyyyMMdd");
		// Both times are formatted as yyyyMMdd and compared as strings: the same day gives
		// "HH:mm", and any other day, even one in another year, gives "MM-dd".
		return format(millis, "yyyyMMdd").equals(day) ? format(millis, "HH:mm") : format(millis, "MM-dd");
	}

	/**
	 * MD5 of the url in hex: the same url always gives the same safe file name.
	 */
	public static String toFileName(String url) {
		try {
			// MD5 yields 16 bytes, so the name is always 32 lowercase hex characters.
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder name = new StringBuilder();
			for (byte b : digest) {
				// The mask makes a negative byte such as -1 print as "ff" instead of a
				// sign-extended value.
				name.append(String.format("%02x", b & 0xff));
			}
			return name.toString();
		} catch (Exception e) {
			// Used only if MD5 or UTF-8 is unavailable; the hash can be negative, for example
			// "-123".
			return String.valueOf(url.hashCode());
		}
	}

	public static String parse(String url) {
		return toFileName(url);
	}

	public static int dpToPx(int dp) {
		// Adding 0.5 rounds to the nearest pixel: 10 dp at density 1.5 is 15.5 + 0.5 = 16.0, which
		// gives 16.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	public static int dipToPx(int dp) {
		return dpToPx(dp);
	}

	public static int toPx(int dp) {
		return dpToPx(dp);
	}

	public static int toPixels(int dp) {
		return dpToPx(dp);
	}

	public static int toCornerRadius(int round) {
		return dpToPx(round);
	}

	/**
	 * Returns the first match in the collection's iteration order, or -1 when item is absent.
	 */
	public static int indexOf(String item, Collection<String> items) {
		int i = 0;
		for (String s : items) {
			if (s.equals(item)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	public static void copyFile(File src, File dst, boolean overwrite) {
		// An existing destination is left untouched unless overwrite is true; errors are printed,
		// not thrown.
		if (dst.exists() && !overwrite) {
			return;
		}
		try {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
