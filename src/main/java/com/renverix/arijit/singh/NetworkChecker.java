package com.renverix.arijit.singh;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether there is a network, from the context the cache service hands over when it is
 * created. Without a context there is none.
 */
public final class NetworkChecker {

    /**
     * Volatile, so a context set on one thread is seen by checks on another.
     */
    private static volatile Context context;

    private NetworkChecker() {
    }

    static void setContext(Context c) {
        // Keeps the application context so that no activity or service is held. c must not be
        // null.
        context = c.getApplicationContext();
    }

    static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    /**
     * Available only means a connection is possible; this means a link is up now.
     */
    static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context c = context;
        if (c == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
