/*
 * Empty data class with no fields or methods.
 */
package ru.lornelix.client.remote;

public class StartTiData {
}
