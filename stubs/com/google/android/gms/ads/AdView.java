// Stand-in for play-services-ads' AdView (a plain View here, so layouts can inflate it): no ad
// network, so every load fails at once with a network error and nothing is ever shown (unless
// AdRequest.fill is set: then every load succeeds at once).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener listener;
    /** The ad size in dp, from the layout's ads:adSize (width, height); none means 0 x 0. */
    private final int[] adSize = new int[2];

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int attr = context.getResources().getIdentifier("adSize", "attr", context.getPackageName());
        android.content.res.TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attr});
        String size = a.getString(0);
        a.recycle();
        // The standard sizes of AdSize, as the real view reads them from ads:adSize.
        String[] names = {"BANNER", "LARGE_BANNER", "FULL_BANNER", "LEADERBOARD", "MEDIUM_RECTANGLE"};
        int[][] dp = {{320, 50}, {320, 100}, {468, 60}, {728, 90}, {300, 250}};
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(size)) {
                adSize[0] = dp[i][0];
                adSize[1] = dp[i][1];
            }
        }
    }

    /** As the real view with no ad shown: the ad size, within what the parent allows. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = Math.max((int) (adSize[0] * density), getSuggestedMinimumWidth());
        int height = Math.max((int) (adSize[1] * density), getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Calls onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR), or onAdLoaded() with fill, before returning. */
    public void loadAd(AdRequest request) {
        // The real view throws IllegalStateException when the ad size or unit id is unset, and
        // reports to the listener later; this stub checks neither and reports before loadAd
        // returns.
        if (listener == null) return;
        if (AdRequest.fill) listener.onAdLoaded();
        else listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
    }

    /** Drops the listener; calling it again does nothing more. */
    public void destroy() {
        listener = null;
    }
}
