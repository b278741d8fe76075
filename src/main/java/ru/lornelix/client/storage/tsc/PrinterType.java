/*
 * Printer connection kinds; TscStorage stores each by name() and reads it back with valueOf.
 */
package ru.lornelix.client.storage.tsc;

public enum PrinterType {
    BLUETOOTH, USB, UNKNOWN;
}
