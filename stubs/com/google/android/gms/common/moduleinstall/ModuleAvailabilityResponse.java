/* Stand-in for Play services' ModuleAvailabilityResponse. */
package com.google.android.gms.common.moduleinstall;

public class ModuleAvailabilityResponse {
    private final boolean available;

    ModuleAvailabilityResponse(boolean available) {
        this.available = available;
    }

    public boolean areModulesAvailable() {
        return available;
    }

    /** 0 = already available, 1 = ready to download. */
    public int getAvailabilityStatus() {
        return available ? 0 : 1;
    }
}
