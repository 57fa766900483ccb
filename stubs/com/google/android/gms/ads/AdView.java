// Stand-in for play-services-ads' AdView (a plain View here, so layouts can inflate it): no ad
// network, so every load fails at once with a network error and nothing is ever shown (unless
// AdRequest.fill is set: then every load succeeds at once).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Calls onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR), or onAdLoaded() with fill, before returning. */
    public void loadAd(AdRequest request) {
        if (listener == null) return;
        if (AdRequest.fill) listener.onAdLoaded();
        else listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
    }

    /** Drops the listener; calling it again does nothing more. */
    public void destroy() {
        listener = null;
    }
}
