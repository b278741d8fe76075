/*
 * Turns connectivity broadcasts into connected or disconnected callbacks on a
 * NetworkStatusListener. The last reported state is kept in a nullable field so that repeated
 * broadcasts with the same state are dropped. The static helpers answer one-off checks without
 * needing a receiver instance.
 */
package ru.lornelix.client.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.InetAddress;

/**
 * Reports the state of the first broadcast to the listener, then only when the connected state
 * flips.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "TI24_NET_RECV";
    private final NetworkStatusListener listener;

    /**
     * Stays null until the first broadcast, so that first broadcast is always reported.
     */
    private Boolean connect;

    public NetworkChangeReceiver(NetworkStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (listener == null)
            return;

        // The system service is queried a second time after the comparison. With connect false and
        // the network now up, true is reported once, and a later broadcast that is still up
        // reports nothing.
        if (connect == null || isConnect(context) != connect) {
            connect = isConnect(context);
            listener.updateNetworkStatus(connect);
        }
    }

    /**
     * The last state seen by onReceive; false until the first broadcast arrives.
     */
    public boolean isConnect() {
        return connect != null && connect;
    }

    public static boolean isConnect(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Having no active network counts as disconnected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean isInternetAvailable() {
        try {
            InetAddress ipAddr = InetAddress.getByName("google.com");
            // A successful DNS lookup of the host counts as online. Any lookup exception lands in
            // the catch and gives false.
            return !ipAddr.toString().equals("");

        } catch (Exception e) {
            Log.w(TAG, "offline", e);
            return false;
        }
    }
}
