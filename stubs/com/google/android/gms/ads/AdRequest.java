package com.google.android.gms.ads;

// Stand-in for the ad service's request: carries nothing, as no ad network serves here.
public class AdRequest {
    public static class Builder {
        /**
         * The device id is dropped, while the library's builder records it.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
