// Stand-in for the Mobile Ads SDK's AdView: a plain view that takes the ad's size and tells its
// listener that the ad loaded; no ad is fetched or shown here.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public final class AdView extends View {
    private AdListener adListener;
    private AdSize adSize;
    private String adUnitId;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        // A missing size or unit id makes this a no-op; the real AdView throws.
        if (!destroyed && adSize != null && adUnitId != null && adListener != null) {
            post(adListener::onAdLoaded);
        }
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
    }
}
