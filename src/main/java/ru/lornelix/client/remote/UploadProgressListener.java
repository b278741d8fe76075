/*
 * Receives upload progress, either overall or for a given order id.
 */
package ru.lornelix.client.remote;

public interface UploadProgressListener {

    void upload(int progress);

    void upload(int orderId, int progress);
}
