/* Stand-in for TSC's USB label printer library: keeps the commands sent since openport (no USB printer here). */
package com.example.tscdll;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class TSCUSBActivity {
    private static final String TAG = "TI24_TSC_USB";
    private static final StringBuilder sent = new StringBuilder();

    /** What was sent to the printer since the last openport. */
    public static String getSent() {
        return sent.toString();
    }

    public void openport(UsbManager manager, UsbDevice device) {
        Log.d(TAG, "openport " + device);
        sent.setLength(0);
    }

    public void sendcommand(String command) {
        sent.append(command);
    }

    public void closeport(int timeout) {
        Log.d(TAG, "closeport " + timeout);
    }
}
