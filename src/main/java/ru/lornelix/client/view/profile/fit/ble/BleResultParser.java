/*
 * Turns raw bytes from a BLE characteristic into heart-rate values, builds fixed command packets,
 * and maps one PPG reading to a pair of pressure strings using the two calibration constants.
 * parsePressure passes only the last reading to the two ppgToPressure methods and returns their
 * results as bottom then top.
 */
package ru.lornelix.client.view.profile.fit.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Pair;

import java.util.List;

import ru.lornelix.client.GlobalApplication;

public class BleResultParser {

    private static final int topCalibr = 120;
    private static final int bottomCalibr = 70;

    public static final byte NO_ACCEPTABLE_AUTH_METHOD = (byte) 0xFF;

    /**
     * Needs at least 18 bytes, or it throws ArrayIndexOutOfBoundsException. Any bytes after the
     * 18th are ignored.
     */
    public static int[] parseHr(BluetoothGattCharacteristic characteristic) {
        int[] result = new int[9];
        byte[] valued = characteristic.getValue();

        for (int i = 0; i < 18; i += 2) { // 18 bytes
            result[i / 2] = parseHrHelper(new byte[]{valued[i], valued[i + 1]});
        }

        return result;
    }

    /**
     * Reads a big-endian signed 16-bit value: the high byte keeps its sign and the low byte is
     * masked. For example, {0x01, 0x2C} gives 300 and {0xFF, 0xFF} gives -1.
     */
    private static int parseHrHelper(byte[] bytes) {
        int lower = bytes[1] & 0xFF;
        int upper = bytes[0];
        return (upper << 8) | lower;
    }

    public static byte[] startMeasure() {
        return new byte[]{(byte) 0xAB, 0, 0, 6, 0, 0, 0, 0, 1, 0, 25, 0, 1, 1};
    }

    /**
     * Same packet as startMeasure except for the last byte, which is 0 instead of 1.
     */
    public static byte[] stopMeasure() {
        return new byte[]{(byte) 0xAB, 0, 0, 6, 0, 0, 0, 0, 1, 0, 25, 0, 1, 0};
    }

    public static Pair<String, String> parsePressure(List<Integer> data) {
        GlobalApplication.log(">> parsePressure: " + data);
        Pair<String, String> result;
        // An empty list throws IndexOutOfBoundsException.
        int ppgePointPressure = data.get(data.size() - 1);

        String bottomPressure = String.valueOf(ppgToPressureBottom(ppgePointPressure, bottomCalibr, topCalibr));
        String topPressure = String.valueOf(ppgToPressureTop(ppgePointPressure, bottomCalibr, topCalibr));

        result = new Pair<>(bottomPressure, topPressure);
        GlobalApplication.log("<< parsePressure: " + result);

        return result;
    }

    public static byte[] buildInitCommand() {
        byte[] command = new byte[13];
        command[0] = (byte) 0xAB;
        command[3] = (byte) 0x5;
        command[8] = 1;
        command[10] = 24;
        return command;
    }

    /**
     * Returns the top value scaled by 0.4/0.62. With ppg 100, the top value 136 becomes 87.
     */
    public static int ppgToPressureBottom(int ppg, int bottomCalibr, int topCalibr) {
        if (ppg == 0) return 0;
        return (int) ((((int) ((ppg * 0.0318 + 5.12) / 0.05852) -
                (int) ((bottomCalibr * 0.0318 + 5.12) / 0.05852) + topCalibr)) * 0.4 / 0.62);
    }

    /**
     * Truncates both scaled terms to int separately before subtracting. With ppg 100 this gives
     * 141 - 125 + 120 = 136. When ppg equals bottomCalibr the result is exactly topCalibr.
     */
    public static int ppgToPressureTop(int ppg, int bottomCalibr, int topCalibr) {
        if (ppg == 0) return 0;
        return (int) ((ppg * 0.0318 + 5.12) / 0.05852) - (int) ((bottomCalibr * 0.0318 + 5.12) / 0.05852) + topCalibr;
    }

}
