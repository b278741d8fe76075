/*
 * Maps characteristic UUID strings to display names. The map is filled once in a static block:
 * standard Bluetooth characteristics by literal UUID and the band's own from TestBle's constants.
 * lookup returns defaultName for any UUID that is not listed.
 */
package ru.lornelix.client.view.profile.fit.ble;

import java.util.HashMap;
import java.util.Map;

/** Names of the GATT characteristics the band offers. */
public class AllGattCharacteristics {

    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        NAMES.put("00002a00-0000-1000-8000-00805f9b34fb", "Имя устройства");
        NAMES.put("00002a01-0000-1000-8000-00805f9b34fb", "Внешний вид");
        NAMES.put("00002a05-0000-1000-8000-00805f9b34fb", "Сервисы изменены");
        NAMES.put("00002a19-0000-1000-8000-00805f9b34fb", "Уровень заряда");
        NAMES.put("00002a24-0000-1000-8000-00805f9b34fb", "Модель");
        NAMES.put("00002a26-0000-1000-8000-00805f9b34fb", "Версия прошивки");
        NAMES.put("00002a29-0000-1000-8000-00805f9b34fb", "Производитель");
        NAMES.put("00002a37-0000-1000-8000-00805f9b34fb", "Измерение пульса");
        NAMES.put("00002a38-0000-1000-8000-00805f9b34fb", "Положение датчика");
        // UUID.toString yields lowercase text, so these keys only match lookups made with the same
        // lowercase form.
        NAMES.put(TestBle.SYS_CMD_UUID.toString(), "Команда");
        NAMES.put(TestBle.SYS_RESP_UUID.toString(), "Ответ на команду");
        NAMES.put(TestBle.ECG_HARACTERISTIC_UUID.toString(), "Данные ЭКГ");
        NAMES.put(TestBle.PPG_NOTIFY_UUID.toString(), "Данные ФПГ");
        NAMES.put(TestBle.DYSCAV_NOTIFY_UUID.toString(), "Данные DYSCAV");
    }

    public static String lookup(String uuid, String defaultName) {
        // Exact string match. A null uuid also yields defaultName, because the map holds no null
        // key.
        return NAMES.getOrDefault(uuid, defaultName);
    }
}
