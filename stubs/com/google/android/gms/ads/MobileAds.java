// Stand-in for Google Mobile Ads' MobileAds (com.google.android.gms.ads): initialization, app mute and the shared rewarded video ad, whose load reports onRewardedVideoAdLoaded (failed for an empty ad unit id) and whose show reports opened, started, completed, rewarded and closed, all on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public final class MobileAds {
    private static final int ERROR_CODE_INVALID_REQUEST = 1;

    private static boolean initialized;
    private static boolean appMuted;
    private static RewardedVideoAd rewardedVideoAd;

    private MobileAds() {
    }

    public static void initialize(Context context) {
        initialized = true;
    }

    public static void initialize(Context context, String applicationCode) {
        initialized = true;
    }

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null) {
            rewardedVideoAd = new Rewarded();
        }
        return rewardedVideoAd;
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }

    private static final class Rewarded implements RewardedVideoAd {
        private RewardedVideoAdListener listener;
        private boolean loaded;

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        @Override
        public void loadAd(String adUnitId, AdRequest adRequest) {
            loaded = false;
            final boolean valid = adUnitId != null && adUnitId.length() > 0;
            post(new Runnable() {
                @Override
                public void run() {
                    if (valid) {
                        loaded = true;
                    }
                    if (listener == null) {
                        return;
                    }
                    if (valid) {
                        listener.onRewardedVideoAdLoaded();
                    } else {
                        listener.onRewardedVideoAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                    }
                }
            });
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        @Override
        public void show() {
            if (!loaded) {
                return;
            }
            loaded = false;
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener == null) {
                        return;
                    }
                    listener.onRewardedVideoAdOpened();
                    listener.onRewardedVideoStarted();
                    listener.onRewardedVideoCompleted();
                    listener.onRewarded(new RewardItem() {
                    });
                    listener.onRewardedVideoAdClosed();
                }
            });
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
