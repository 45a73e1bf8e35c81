package biz.minolor.mobiledatawidget;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Follows the default network and asks the widgets to refresh on every change. isNetworkConnected
 * is static, shared by all instances.
 */
public class NetworkChecker {

    public static boolean isNetworkConnected = false;
    private final Context context;
    private ConnectivityManager connectivityManager;

    public NetworkChecker(Context context) {
        this.context = context;
    }

    private void sendUnavailable() {
        isNetworkConnected = false;
        DataConnChangeBroadcastReceiver.sendUpdateWidget(context);
    }

    // Callback for changes of the default network.
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        /**
         * Called when the framework connects and has declared a new network ready for use.
         *
         * @param network The {@link android.net.Network} of the satisfying network.
         */
        @Override
        public void onAvailable(Network network) {
            isNetworkConnected = true;
            DataConnChangeBroadcastReceiver.sendUpdateWidget(context);
        }

        /**
         * Called when the framework has a hard loss of the network.
         *
         * @param network The {@link android.net.Network} lost.
         */
        @Override
        public void onLost(Network network) {
            sendUnavailable();
        }

        /**
         * Called when the network is about to be lost.
         *
         * @param network    The {@link android.net.Network} being disconnected.
         * @param maxMsToLive the time in ms the framework will attempt to keep the
         *                   network connected.
         */
        @Override
        public void onLosing(Network network, int maxMsToLive) {
            // The network counts as unavailable as soon as it starts losing, before the actual
            // loss.
            sendUnavailable();
        }

        /**
         * Called when the framework has determined that there is no connectivity available.
         */
        @Override
        public void onUnavailable() {
            sendUnavailable();
        }
    };

    public void registerCallback() {
        if (context == null)
            return;

        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Can be called repeatedly; each call leaves a single registration, because registering
        // one callback twice throws.
        unregisterCallback();
        registerDefaultNetworkCallback();
    }

    /**
     * Does nothing before the first registerCallback, while connectivityManager is still null.
     */
    public void unregisterCallback() {
        if (connectivityManager == null)
            return;

        try { // remove a previously registered callback before registering it again
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (Exception ignored) { // IllegalArgumentException or SecurityException exceptions
        }
    }

    private void registerDefaultNetworkCallback() {
        if (connectivityManager == null)
            return;

        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception ignored) { // IllegalArgumentException or SecurityException exceptions
        }
    }
}
