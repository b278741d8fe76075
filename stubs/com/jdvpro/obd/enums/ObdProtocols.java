/* Stand-in for com.jdvpro.obd's OBD-II protocol choice: maps to pires' ObdProtocols. */
package com.jdvpro.obd.enums;

public enum ObdProtocols {
    AUTO;

    public com.github.pires.obd.enums.ObdProtocols toPires() {
        return com.github.pires.obd.enums.ObdProtocols.valueOf(name());
    }
}
