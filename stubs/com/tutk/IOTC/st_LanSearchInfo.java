/* Stand-in for TUTK's LAN search answer: one camera's UID, IP and port. */
package com.tutk.IOTC;

public class st_LanSearchInfo {
    public byte[] UID;
    public byte[] IP;
    public int port;
}
