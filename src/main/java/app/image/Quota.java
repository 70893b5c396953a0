/*
 * Decides whether the user may take one more free action today and records each action taken.
 * Preferences holds the state as the day the count belongs to and the count itself. hasQuota reads
 * that state and consume writes it back. A count stored under an earlier day reads as 0, so the
 * first consume of a new day stores 1.
 */
package app.image;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The daily free-action counter. A user holding the card is not limited; others get FREE_PER_DAY
 * actions a day. The count starts again each day.
 */
public class Quota {

    public static final int FREE_PER_DAY = 3;
    public static final String KEY_DAY = "quota_day";
    public static final String KEY_USED = "quota_used";

    public static boolean hasQuota(Context context) {
        Preferences prefs = new Preferences(context);
        // A card holder passes before the count is read; for others the used counts 0, 1 and 2
        // pass and 3 fails.
        return prefs.getUser().hasCard() || usedToday(prefs) < FREE_PER_DAY;
    }

    /**
     * Counts one action even for a card holder, because the card is not checked here.
     */
    public static void consume(Context context) {
        Preferences prefs = new Preferences(context);
        int used = usedToday(prefs);
        // The stored day is rewritten on every call, so after a day change the stale count is
        // replaced by used + 1, which is 1.
        prefs.putString(KEY_DAY, today());
        prefs.putInt(KEY_USED, used + 1);
    }

    private static int usedToday(Preferences prefs) {
        // A count is valid only when its stored day string equals today's string, for example
        // yesterday's 3 becomes 0.
        return prefs.getString(KEY_DAY).equals(today()) ? prefs.getInt(KEY_USED, 0) : 0;
    }

    private static String today() {
        // The US locale keeps the digits ASCII, so equal days always give equal strings.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
