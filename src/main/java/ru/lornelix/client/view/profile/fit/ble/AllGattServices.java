/*
 * Maps GATT service UUID strings to display names, filled once in a static block from standard
 * UUID literals and TestBle's service constants. lookup returns defaultName when no entry matches.
 */
package ru.lornelix.client.view.profile.fit.ble;

import java.util.HashMap;
import java.util.Map;

/** Names of the GATT services the band offers. */
public class AllGattServices {

    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        NAMES.put("00001800-0000-1000-8000-00805f9b34fb", "Общий доступ (Generic Access)");
        NAMES.put("00001801-0000-1000-8000-00805f9b34fb", "Общие атрибуты (Generic Attribute)");
        NAMES.put("0000180a-0000-1000-8000-00805f9b34fb", "Информация об устройстве");
        NAMES.put("0000180d-0000-1000-8000-00805f9b34fb", "Пульс (Heart Rate)");
        NAMES.put("0000180f-0000-1000-8000-00805f9b34fb", "Батарея");
        // Keys built with UUID.toString are lowercase, so callers must look up in that form.
        NAMES.put(TestBle.SYS_UUID.toString(), "Команды браслета");
        NAMES.put(TestBle.ECG_UUID.toString(), "ЭКГ");
        NAMES.put(TestBle.PPG_UUID.toString(), "ФПГ (PPG)");
        NAMES.put(TestBle.DYSCAV_UUID.toString(), "DYSCAV");
    }

    public static String lookup(String uuid, String defaultName) {
        return NAMES.getOrDefault(uuid, defaultName);
    }
}
