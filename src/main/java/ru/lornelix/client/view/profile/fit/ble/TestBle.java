/*
 * Holds the BLE UUIDs of the services, their command, response and notify characteristics, and the
 * descriptor used to turn on notifications. All of them follow the Bluetooth base UUID form
 * 0000xxxx-0000-1000-8000-00805f9b34fb.
 */
package ru.lornelix.client.view.profile.fit.ble;

import java.util.UUID;

public class TestBle {

    public final static UUID ECG_UUID = UUID.fromString("00003e01-0000-1000-8000-00805f9b34fb");

    /**
     * This is the standard Client Characteristic Configuration descriptor; writing to it turns on
     * notifications for a characteristic.
     */
    public final static UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final static UUID SYS_UUID = UUID.fromString("00000001-0000-1000-8000-00805f9b34fb");

    public final static UUID SYS_CMD_UUID = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");

    public final static UUID SYS_RESP_UUID = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");

    public final static UUID ECG_HARACTERISTIC_UUID = UUID.fromString("00003e03-0000-1000-8000-00805f9b34fb");

    public final static UUID PPG_UUID = UUID.fromString("00002c01-0000-1000-8000-00805f9b34fb");

    public final static UUID PPG_NOTIFY_UUID = UUID.fromString("00002c03-0000-1000-8000-00805f9b34fb");

    public final static UUID DYSCAV_UUID = UUID.fromString("00003d01-0000-1000-8000-00805f9b34fb");

    public final static UUID DYSCAV_NOTIFY_UUID = UUID.fromString("00003d02-0000-1000-8000-00805f9b34fb");

}
