/*
 * Static helper telling whether the device is online, using an application context stored by
 * setContext; isNetworkAvailable needs setContext to have run first.
 */
package com.velsatix.aajseteripadmannewsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the device.
 */
public final class NetworkUtils {

    /** The application context, set by {@link AudioCacheService#onCreate()}. */
    private static Context appContext;

    private NetworkUtils() {
    }

    static void setContext(final Context context) {
        // Keeping the application context avoids holding the given activity or service past its
        // life.
        appContext = context.getApplicationContext();
    }

    /** @return true if the device's active network is connected */
    public static boolean isNetworkAvailable() {
        final ConnectivityManager cm =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        // No active network counts as offline.
        return info != null && info.isConnected();
    }
}
