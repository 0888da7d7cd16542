// Stand-in for Google Mobile Ads' RewardItem (com.google.android.gms.ads.reward): the reward passed to onRewarded.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
