/* Stand-in for Play services' OptionalModuleApi: an API whose module the moduleinstall stand-in can be asked about. */
package com.google.android.gms.common.api;

public interface OptionalModuleApi {
}
