// Stand-in for the Vungle SDK's Vungle (com.vungle.warren): init reports onSuccess (onError for an empty app id); loadAd reports onAdLoad (onError for an empty placement id or before init); playAd reports onAdStart, onAdViewed and the three-argument onAdEnd with the ad completed; all on the main looper.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Unlike the Vungle SDK, this stub downloads and plays nothing: after init, loadAd marks any
 * non-empty placement as playable at once, and playAd reports start, viewed and a completed end
 * back to back.
 */
public final class Vungle {
    private static final int MISSING_REQUIRED_ARGUMENTS_FOR_INIT = 6;
    private static final int VUNGLE_NOT_INTIALIZED = 9;
    private static final int AD_UNABLE_TO_PLAY = 10;
    private static final int PLACEMENT_NOT_FOUND = 13;

    private static volatile boolean initialized;
    private static final Set<String> loadedPlacements = Collections.synchronizedSet(new HashSet<String>());
    private static Consent consentStatus;
    private static String consentMessageVersion;
    private static Consent ccpaStatus;

    private Vungle() {
    }

    public enum Consent {
        OPTED_IN,
        OPTED_OUT
    }

    public static void init(final String appId, Context context, final InitCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (appId == null || appId.length() == 0) {
                    if (callback != null) {
                        callback.onError(new VungleException(MISSING_REQUIRED_ARGUMENTS_FOR_INIT));
                    }
                    return;
                }
                initialized = true;
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean canPlayAd(String placementId) {
        return loadedPlacements.contains(placementId);
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    fail(VUNGLE_NOT_INTIALIZED);
                } else if (placementId == null || placementId.length() == 0) {
                    fail(PLACEMENT_NOT_FOUND);
                } else {
                    loadedPlacements.add(placementId);
                    if (callback != null) {
                        callback.onAdLoad(placementId);
                    }
                }
            }

            private void fail(int code) {
                if (callback != null) {
                    callback.onError(placementId, new VungleException(code));
                }
            }
        });
    }

    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        final boolean loaded = loadedPlacements.remove(placementId);
        post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (!loaded) {
                    callback.onError(placementId, new VungleException(AD_UNABLE_TO_PLAY));
                    return;
                }
                callback.onAdStart(placementId);
                callback.onAdViewed(placementId);
                callback.onAdEnd(placementId, true, false);
            }
        });
    }

    public static void updateConsentStatus(Consent status, String consentMessageVersion) {
        consentStatus = status;
        Vungle.consentMessageVersion = consentMessageVersion;
    }

    public static void updateCCPAStatus(Consent status) {
        ccpaStatus = status;
    }

    /**
     * Always null in this stub, where the Vungle SDK builds a bid token.
     */
    public static String getAvailableBidTokens(Context context, int sizeLimit) {
        return null;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
