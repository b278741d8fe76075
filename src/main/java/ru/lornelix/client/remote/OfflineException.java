/*
 * Checked exception declared by RemoteService calls; it carries only a message.
 */
package ru.lornelix.client.remote;

public class OfflineException extends Exception {
    public OfflineException(String mess) {
        super(mess);
    }
}
