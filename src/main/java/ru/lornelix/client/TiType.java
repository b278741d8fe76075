/*
 * Kinds of technical inspection: one before a trip, one after it.
 */
package ru.lornelix.client;

public enum TiType {
    PRE_TRIP, POST_TRIP
}
