/*
 * Static helper with no instances that asks the system ConnectivityManager, through the context
 * LearnFranceApplication keeps, whether the active network is connected.
 */
package fr.NortaLia.learn.france;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the device.
 */
final class NetworkUtils {
    private NetworkUtils() {
    }

    // Whether the device has a connected network.
    @SuppressWarnings("deprecation")
    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) LearnFranceApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and a missing active network both count as disconnected.
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }
}
