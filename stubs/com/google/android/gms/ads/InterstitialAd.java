// Stand-in for play-services-ads' InterstitialAd (pre-20 shape): no ad network, so every load
// fails at once with a network error, isLoaded() stays false and show() has nothing to show.
// With AdRequest.fill set, a load succeeds at once and show() opens the ad (it stays open).
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    /** With no ad network the unit id is not needed. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Calls onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR), or onAdLoaded() with fill, before returning. */
    public void loadAd(AdRequest request) {
        // The real ad throws IllegalStateException with no unit id and reports later; this stub
        // needs no unit id and reports at once.
        loaded = AdRequest.fill;
        if (listener == null) return;
        if (loaded) listener.onAdLoaded();
        else listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Opens the loaded ad (onAdOpened); an ad is shown once, so isLoaded() is false after. */
    public void show() {
        if (!loaded) return;
        loaded = false;
        if (listener != null) listener.onAdOpened();
    }
}
