// Stand-in for play-services-ads' InterstitialAd (pre-20 shape): no ad network, so every load
// fails at once with a network error, isLoaded() stays false and show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    /** With no ad network the unit id is not needed. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Calls onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR) before returning. */
    public void loadAd(AdRequest request) {
        if (listener != null) listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
    }

    public boolean isLoaded() {
        return false;
    }

    /** Nothing ever loads, so there is never an ad to show. */
    public void show() {
    }
}
