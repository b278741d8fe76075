/* Stand-in for TUTK's IOTC API: initialising binds nothing (no camera network here). */
package com.tutk.IOTC;

import android.util.Log;

public class IOTCAPIs {
    private static final String TAG = "TI24_IOTC";

    /** Answers 0 (no error) for the local UDP port the caller picked. */
    public static int IOTC_Initialize2(int udpPort) {
        Log.d(TAG, "IOTC_Initialize2 " + udpPort);
        return 0;
    }
}
