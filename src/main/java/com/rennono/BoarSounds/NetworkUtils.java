/*
 * Answers connectivity questions from a static application context. Both public checks go through
 * getActiveNetwork, which returns null when context is not set yet or the connectivity service is
 * missing. Each check treats that null as no network, so until context is assigned both return
 * false.
 */
package com.rennono.BoarSounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network, as the connectivity service says.
 */
public final class NetworkUtils {
    /**
     * The application context, set when the app's first screen is created.
     */
    static Context context;

    private NetworkUtils() {
    }

    private static NetworkInfo getActiveNetwork() {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * A network is there, connected or about to be.
     */
    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isAvailable();
    }

    /**
     * True only when the active network can carry data now, a stricter test than isAvailable.
     */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }
}
