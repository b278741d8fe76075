/*
 * Callback that reports whether a compression job succeeded.
 */
package ru.lornelix.client.utils;

public interface CompressListener {
    void done(boolean success);
}
