/* Stand-in for Play services' ModuleInstallResponse. */
package com.google.android.gms.common.moduleinstall;

/**
 * No getSessionId, unlike Play services'.
 */
public class ModuleInstallResponse {
    private final boolean alreadyInstalled;

    ModuleInstallResponse(boolean alreadyInstalled) {
        this.alreadyInstalled = alreadyInstalled;
    }

    public boolean areModulesAlreadyInstalled() {
        return alreadyInstalled;
    }
}
