/*
 * Callback that LogService invokes with each new LogModel entry.
 */
package ru.lornelix.client.log;

public interface LogListener {
    void add(final LogModel model);
}
