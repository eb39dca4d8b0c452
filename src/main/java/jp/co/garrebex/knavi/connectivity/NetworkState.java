package jp.co.garrebex.knavi.connectivity;

/**
 * Network state of the device, see {@link NetworkDetector#getNetworkState(android.content.Context)}.
 */
public enum NetworkState {
    WIFI_CONNECTED,
    MOBILE_CONNECTED,
    OTHER_CONNECTED,
    /**
     * The only state isOnline() treats as offline.
     */
    DISCONNECTED
}
