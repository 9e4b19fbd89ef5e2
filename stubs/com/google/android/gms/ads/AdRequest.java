// Stand-in for the Mobile Ads SDK's AdRequest. No real ads are served here, so every device
// counts as a test device.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdRequest {
    private AdRequest() {
    }

    public boolean isTestDevice(Context context) {
        return true;
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
