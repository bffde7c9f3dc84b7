// Stand-in for the Play services ad request: not the real library; there is no ad service to ask.
package com.google.android.gms.ads;

public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    private AdRequest() {
    }

    public static class Builder {
        /**
         * Ignores the id; Play services records test devices.
         */
        public Builder addTestDevice(String pDeviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
