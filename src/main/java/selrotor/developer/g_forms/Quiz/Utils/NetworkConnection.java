/*
 * Asks the connectivity system service for the active network and reports whether that network is
 * connected.
 */
package selrotor.developer.g_forms.Quiz.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Check whether the device has an active network connection.
 */
public class NetworkConnection {

    public static boolean isDeviceOnline(Context context) {
        ConnectivityManager connMgr =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null result means no network is active, which counts as offline, the same as a network
        // that exists but is not connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
