package ru.lornelix.client.remote;

/**
 * Answer of a call whose body the app does not read; end and cancel return null.
 */
public class RemoteResponse<T> {
}
