// Stand-in for the ironSource SDK's IronSource (com.ironsource.mediationsdk): demand-only mode; loads report ready (load failed for an empty instance id or before initISDemandOnly), shows report opened, rewarded for rewarded video, and closed (show failed when nothing is loaded), all on the main looper.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class IronSource {
    private static final int ERROR_LOAD_FAILED = 510;
    private static final int ERROR_NO_ADS_TO_SHOW = 509;

    private static ISDemandOnlyInterstitialListener interstitialListener;
    private static ISDemandOnlyRewardedVideoListener rewardedVideoListener;
    private static final Set<AD_UNIT> initializedAdUnits = Collections.synchronizedSet(new HashSet<AD_UNIT>());
    private static final Set<String> loadedInterstitials = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> loadedRewardedVideos = Collections.synchronizedSet(new HashSet<String>());
    private static final Map<String, String> metaData = new HashMap<String, String>();
    private static boolean consent;

    private IronSource() {
    }

    public enum AD_UNIT {
        INTERSTITIAL,
        REWARDED_VIDEO
    }

    public static void setConsent(boolean consent) {
        IronSource.consent = consent;
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void initISDemandOnly(Activity activity, String appKey, AD_UNIT... adUnits) {
        if (appKey == null || appKey.length() == 0 || adUnits == null) {
            return;
        }
        Collections.addAll(initializedAdUnits, adUnits);
    }

    public static void loadISDemandOnlyInterstitial(final String instanceId) {
        final ISDemandOnlyInterstitialListener listener = interstitialListener;
        final boolean valid = initializedAdUnits.contains(AD_UNIT.INTERSTITIAL) && instanceId != null && instanceId.length() > 0;
        post(new Runnable() {
            @Override
            public void run() {
                if (valid) {
                    loadedInterstitials.add(instanceId);
                }
                if (listener == null) {
                    return;
                }
                if (valid) {
                    listener.onInterstitialAdReady(instanceId);
                } else {
                    listener.onInterstitialAdLoadFailed(instanceId, new IronSourceError(ERROR_LOAD_FAILED, "Load failed"));
                }
            }
        });
    }

    public static void loadISDemandOnlyRewardedVideo(final String instanceId) {
        final ISDemandOnlyRewardedVideoListener listener = rewardedVideoListener;
        final boolean valid = initializedAdUnits.contains(AD_UNIT.REWARDED_VIDEO) && instanceId != null && instanceId.length() > 0;
        post(new Runnable() {
            @Override
            public void run() {
                if (valid) {
                    loadedRewardedVideos.add(instanceId);
                }
                if (listener == null) {
                    return;
                }
                if (valid) {
                    listener.onRewardedVideoAdLoadSuccess(instanceId);
                } else {
                    listener.onRewardedVideoAdLoadFailed(instanceId, new IronSourceError(ERROR_LOAD_FAILED, "Load failed"));
                }
            }
        });
    }

    public static boolean isInterstitialPlacementCapped(String placementName) {
        return false;
    }

    public static void showISDemandOnlyInterstitial(final String instanceId) {
        final ISDemandOnlyInterstitialListener listener = interstitialListener;
        final boolean loaded = loadedInterstitials.remove(instanceId);
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (!loaded) {
                    listener.onInterstitialAdShowFailed(instanceId, new IronSourceError(ERROR_NO_ADS_TO_SHOW, "No ads to show"));
                    return;
                }
                listener.onInterstitialAdOpened(instanceId);
                listener.onInterstitialAdClosed(instanceId);
            }
        });
    }

    public static void showISDemandOnlyRewardedVideo(final String instanceId) {
        final ISDemandOnlyRewardedVideoListener listener = rewardedVideoListener;
        final boolean loaded = loadedRewardedVideos.remove(instanceId);
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (!loaded) {
                    listener.onRewardedVideoAdShowFailed(instanceId, new IronSourceError(ERROR_NO_ADS_TO_SHOW, "No ads to show"));
                    return;
                }
                listener.onRewardedVideoAdOpened(instanceId);
                listener.onRewardedVideoAdRewarded(instanceId);
                listener.onRewardedVideoAdClosed(instanceId);
            }
        });
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
