// Stand-in for the Chartboost SDK's Chartboost (com.chartboost.sdk): start-up (didInitialize), consent, and caching and showing interstitials and rewarded videos by location, reported to the delegate on the main looper; an empty location fails to load.
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Model.CBError;
import com.chartboost.sdk.Privacy.model.DataUseConsent;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Chartboost {
    private static final int REWARD = 1;

    private static ChartboostDelegate delegate;
    private static final Map<Class<?>, DataUseConsent> consents = new HashMap<Class<?>, DataUseConsent>();
    private static final Set<String> cachedInterstitials = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> cachedRewardedVideos = Collections.synchronizedSet(new HashSet<String>());
    /**
     * This value is stored but never read, so after a show the location is not cached again. With
     * auto-caching on, the real SDK fetches the next ad for that location.
     */
    private static boolean autoCacheAds = true;
    private static boolean shouldPrefetchVideoContent = true;
    private static CBFramework framework;
    private static String frameworkVersion;

    private Chartboost() {
    }

    public enum CBFramework {
        CBFrameworkUnity
    }

    public static String getSDKVersion() {
        return "8.2.1";
    }

    public static void addDataUseConsent(Context context, DataUseConsent consent) {
        consents.put(consent.getClass(), consent);
    }

    public static void setAutoCacheAds(boolean autoCache) {
        autoCacheAds = autoCache;
    }

    public static void setShouldPrefetchVideoContent(boolean shouldPrefetch) {
        shouldPrefetchVideoContent = shouldPrefetch;
    }

    public static void startWithAppId(Context context, String appId, String appSignature) {
        if (appId == null || appId.length() == 0 || appSignature == null || appSignature.length() == 0) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.didInitialize();
                }
            }
        });
    }

    public static void setFramework(CBFramework cbFramework, String version) {
        framework = cbFramework;
        frameworkVersion = version;
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void cacheInterstitial(final String location) {
        post(new Runnable() {
            @Override
            public void run() {
                if (location == null || location.length() == 0) {
                    if (delegate != null) {
                        delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.INVALID_LOCATION);
                    }
                    return;
                }
                if (delegate != null && !delegate.shouldRequestInterstitial(location)) {
                    return;
                }
                cachedInterstitials.add(location);
                if (delegate != null) {
                    delegate.didCacheInterstitial(location);
                }
            }
        });
    }

    public static boolean hasInterstitial(String location) {
        return cachedInterstitials.contains(location);
    }

    public static void showInterstitial(final String location) {
        final boolean cached = cachedInterstitials.remove(location);
        post(new Runnable() {
            @Override
            public void run() {
                if (delegate == null) {
                    return;
                }
                if (!cached) {
                    delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
                    return;
                }
                if (!delegate.shouldDisplayInterstitial(location)) {
                    cachedInterstitials.add(location);
                    return;
                }
                // No ad is shown here: the display, close and dismiss callbacks all run at once.
                // The real SDK shows the interstitial and waits for the player to close it.
                delegate.didDisplayInterstitial(location);
                delegate.didCloseInterstitial(location);
                delegate.didDismissInterstitial(location);
            }
        });
    }

    public static void cacheRewardedVideo(final String location) {
        post(new Runnable() {
            @Override
            public void run() {
                if (location == null || location.length() == 0) {
                    if (delegate != null) {
                        delegate.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.INVALID_LOCATION);
                    }
                    return;
                }
                cachedRewardedVideos.add(location);
                if (delegate != null) {
                    delegate.didCacheRewardedVideo(location);
                }
            }
        });
    }

    public static boolean hasRewardedVideo(String location) {
        return cachedRewardedVideos.contains(location);
    }

    public static void showRewardedVideo(final String location) {
        final boolean cached = cachedRewardedVideos.remove(location);
        post(new Runnable() {
            @Override
            public void run() {
                if (delegate == null) {
                    return;
                }
                if (!cached) {
                    delegate.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_AD_FOUND);
                    return;
                }
                if (!delegate.shouldDisplayRewardedVideo(location)) {
                    cachedRewardedVideos.add(location);
                    return;
                }
                // No video is played here. Completion with a fixed reward of 1, then close and
                // dismiss, follow at once. The real SDK reports these as the player watches the
                // video and closes it.
                delegate.willDisplayVideo(location);
                delegate.didCompleteRewardedVideo(location, REWARD);
                delegate.didCloseRewardedVideo(location);
                delegate.didDismissRewardedVideo(location);
            }
        });
    }

    public static boolean onBackPressed() {
        return false;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
