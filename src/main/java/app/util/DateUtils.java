package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
	public static Date parseDate(String fromDate, String simpleDateFormat) {
		Date date = null;
		SimpleDateFormat sf = null;
		// A new formatter per call, so no instance is shared between threads. A parse failure
		// returns null.
		sf = new SimpleDateFormat(simpleDateFormat);
		try {
			date = sf.parse(fromDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	/**
	 * Unparseable text returns 0, the same value as the epoch.
	 */
	public static long parseToMillis(String dateString, String simpleDateFormat) {
		Date date = parseDate(dateString, simpleDateFormat);
		if (date == null)
			return 0;
		else 
			return toMillis(date);
	}
	
	public static long toMillis(Date date) {
		return date.getTime();
	}

	/**
	 * The round trip drops fields the pattern omits. For example, "yyyy-MM-dd" yields local
	 * midnight of that day.
	 */
	public static Date toDate(long millis, String pattern) {
		return parseDate(formatDate(new Date(millis), pattern), pattern);
	}

	public static String formatDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String formatMillis(long timestamp, String pattern) {
		Date date = DateUtils.toDate(timestamp, pattern);
		return DateUtils.formatDate(date, pattern);
	}

	public static String formatDuration(long ms) {
		// HH:mm:ss is used once ms reaches 3,600,000 (one hour), and mm:ss below that. The hours
		// are counted, not read as a time of day, so a long clip shows 25:00:00 in any time zone.
		long s = ms / 1000;
		return 0L != s / 3600 ? String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) : String.format("%02d:%02d", s / 60, s % 60);
	}
}
