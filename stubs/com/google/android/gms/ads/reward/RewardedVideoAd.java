// Stand-in for Google Mobile Ads' RewardedVideoAd (com.google.android.gms.ads.reward): the rewarded video ad that MobileAds.getRewardedVideoAdInstance returns.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    void loadAd(String adUnitId, AdRequest adRequest);

    boolean isLoaded();

    void show();
}
