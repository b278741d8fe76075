/*
 * Checked exception for failed remote calls, carrying a message and an optional status.
 */
package ru.lornelix.client.remote;

public class RemoteException extends Exception {

    /**
     * Stays 0 when the message-only constructor is used.
     */
    private int status;

    public RemoteException(String mess) {
        super(mess);
    }

    public RemoteException(String mess, int status) {
        super(mess);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
