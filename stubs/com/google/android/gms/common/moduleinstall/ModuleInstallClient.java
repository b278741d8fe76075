/* Stand-in for Play services' ModuleInstallClient: every optional module (the text recognizer) ships with the stand-ins, so all count as installed and nothing is downloaded. */
package com.google.android.gms.common.moduleinstall;

import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ModuleInstallClient {

    public Task<ModuleAvailabilityResponse> areModulesAvailable(OptionalModuleApi... apis) {
        return Tasks.forResult(new ModuleAvailabilityResponse(true));
    }

    /** Nothing to download: the request's listener is never registered or called. */
    public Task<ModuleInstallResponse> installModules(ModuleInstallRequest request) {
        return Tasks.forResult(new ModuleInstallResponse(true));
    }

    /** Answers whether the listener was registered; installModules registers none. */
    public Task<Boolean> unregisterListener(InstallStatusListener listener) {
        return Tasks.forResult(false);
    }
}
