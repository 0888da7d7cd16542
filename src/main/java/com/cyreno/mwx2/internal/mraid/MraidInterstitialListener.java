/*
 * Adds interstitial display and click callbacks to the load, failure and bridge callbacks of
 * MraidListener; each one receives the interstitial it concerns.
 */
package com.cyreno.mwx2.internal.mraid;

public interface MraidInterstitialListener extends MraidListener<MraidInterstitialViewController> {
    void onShow(MraidInterstitialViewController interstitial);

    void onShown(MraidInterstitialViewController interstitial);

    void onClick(MraidInterstitialViewController interstitial);

    void onDismiss(MraidInterstitialViewController interstitial);

    void onDismissed(MraidInterstitialViewController interstitial);
}
