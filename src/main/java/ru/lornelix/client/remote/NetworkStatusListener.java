/*
 * Callback that receives the connectivity state whenever NetworkChangeReceiver reports a change.
 */
package ru.lornelix.client.remote;

public interface NetworkStatusListener {
    void updateNetworkStatus(boolean connect);
}
