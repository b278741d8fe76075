/* Stand-in for Play services' LocationRequest and its Builder: only the interval reaches the LocationManager (GPS has no accuracy wait, batching or fastest rate). */
package com.google.android.gms.location;

public final class LocationRequest {
    final long intervalMillis;

    private LocationRequest(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public static final class Builder {
        private final long intervalMillis;

        public Builder(int priority, long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        public Builder setWaitForAccurateLocation(boolean wait) {
            return this;
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            return this;
        }

        public Builder setMaxUpdateDelayMillis(long millis) {
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(intervalMillis);
        }
    }
}
