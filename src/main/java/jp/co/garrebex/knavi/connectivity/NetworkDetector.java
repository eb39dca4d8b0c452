package jp.co.garrebex.knavi.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online and through which kind of network.
 */
public enum NetworkDetector {
    /**
     * Single instance; holds no state.
     */
    INSTANCE;

    public boolean isOnline(Context context) {
        return getNetworkState(context) != NetworkState.DISCONNECTED;
    }

    public NetworkState getNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager, or no active network, counts as disconnected.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // A network that is still connecting counts as disconnected too.
        if (info == null || !info.isConnected()) {
            return NetworkState.DISCONNECTED;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkState.WIFI_CONNECTED;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return NetworkState.MOBILE_CONNECTED;
            // Any other type (ethernet, bluetooth, ...) still counts as online in isOnline().
            default:
                return NetworkState.OTHER_CONNECTED;
        }
    }
}
