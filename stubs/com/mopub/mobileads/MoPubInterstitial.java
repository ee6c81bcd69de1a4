/*
 * Stands in for MoPub's full-screen interstitial ad (MoPub SDK). Ads are not part of this build:
 * loading always reports that no ad came, so whatever waits on the ad goes on at once.
 */
package com.mopub.mobileads;

import android.app.Activity;

public class MoPubInterstitial {

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private InterstitialAdListener listener;

    public MoPubInterstitial(Activity activity, String adUnitId) {
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * No ad server is reached, so the load ends with NO_FILL.
     */
    public void load() {
        listener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
    }

    /**
     * No ad is ever loaded, so there is nothing to show.
     */
    public boolean show() {
        return false;
    }

    public void destroy() {
        listener = null;
    }
}
