/* Stand-in for TUTK's IOTC Camera: SearchLAN answers the cameras placed on the stand-in's LAN (none by default). */
package com.tutk.IOTC;

import android.util.Log;

public class Camera {
    private static final String TAG = "TI24_IOTC";
    private static volatile st_LanSearchInfo[] lan = new st_LanSearchInfo[0];

    /** Places the cameras a test or run puts on the LAN; SearchLAN answers them. */
    public static void setLan(st_LanSearchInfo... cameras) {
        lan = cameras.clone();
    }

    public static st_LanSearchInfo[] SearchLAN() {
        return lan.clone();
    }

    public void connect(String uid) {
        Log.d(TAG, "connect " + uid);
    }

    public void connect(String uid, String pwd) {
        Log.d(TAG, "connect " + uid + " with password");
    }
}
