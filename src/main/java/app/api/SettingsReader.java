/*
 * Lazily creates one shared instance that holds the application context and answers whether a
 * network is active.
 */
package app.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the device state the API layer depends on: requests are sent only while a network is
 * available (MsService's connectivity receiver keeps the same flag up to date).
 */
public class SettingsReader {
    public static SettingsReader instance;
    public Context context;

    public SettingsReader(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so two threads cannot create two instances; the first caller's context is kept
     * and later ones are ignored.
     */
    public static synchronized SettingsReader getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsReader(context);
        }
        return instance;
    }

    public Boolean isReady() {
        return isNetworkAvailable();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }
}
