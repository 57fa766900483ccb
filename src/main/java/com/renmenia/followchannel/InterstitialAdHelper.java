/*
 * Wraps one interstitial ad and mirrors its state into static flags on ViewImage: opening sets
 * adShowing, closing clears it and requests a new ad, and a failed load clears adLoaded. loadAd
 * has to run before showAd can display anything, and showAd shows only when an ad is loaded and
 * ViewImage.adsEnabled is set, sending a control event first.
 */
package com.renmenia.followchannel;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.ref.WeakReference;

class InterstitialAdHelper {

    private InterstitialAd interstitialAd;
    private final WeakReference<ViewImage> viewRef;
    final ViewImage image;

    public InterstitialAdHelper(Context context, ViewImage image, String adUnitId){
        viewRef = new WeakReference<ViewImage>(image);
        this.image = viewRef.get();
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);

        // The listener is the only place the ViewImage flags change, so they follow the ad's own
        // lifecycle callbacks.
        interstitialAd.setAdListener(
         new AdListener() {
            @Override
            public void onAdClosed() {
                ViewImage.adShowing = false;
                // Requesting the next ad as soon as one closes keeps one ready for the following
                // showAd call.
                loadAd();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                ViewImage.adLoaded = false;
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
                ViewImage.adShowing = true;
            }
        });
    }

    public void loadAd() {
            AdRequest adRequest = new AdRequest.Builder()
                .build();
            interstitialAd.loadAd(adRequest);
    }
    public void showAd() {
        // Without a loaded ad this does nothing, and no load is started here.
        if (interstitialAd.isLoaded() && ViewImage.adsEnabled) {
            image.sendEvent("control", "DisplayInterstitial");
            interstitialAd.show();
        }
    }
    public boolean isAdLoaded() {
        return interstitialAd.isLoaded();
    }
}
