// Stand-in for Unity Ads' UnityAds (com.unity3d.ads): initialization, loading and showing by placement id. Init reports complete (failed for an empty game id); load reports onUnityAdsReady to the legacy listeners, or onUnityAdsAdLoaded to the load listener (an error / failed to load for an empty placement id); getToken gives the bid token after init; show of a loaded placement reports start and completion to the show listener and the legacy listeners (show failure when not loaded); all on the main looper.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Unlike Unity Ads, which fetches and plays ad content, this stub makes no network request: any
 * non-empty placement id counts as loaded at once, and show displays nothing but reports start and
 * completion in the same posted task.
 */
public final class UnityAds {
    private static final List<IUnityAdsListener> listeners = new ArrayList<IUnityAdsListener>();
    private static final Set<String> readyPlacements = Collections.synchronizedSet(new HashSet<String>());
    private static volatile boolean initialized;
    private static volatile String token;

    private UnityAds() {
    }

    public enum FinishState {
        COMPLETED
    }

    public enum UnityAdsError {
        INVALID_ARGUMENT
    }

    public enum UnityAdsShowError {
        NOT_READY
    }

    public enum UnityAdsShowCompletionState {
        COMPLETED
    }

    public enum UnityAdsLoadError {
        INVALID_ARGUMENT
    }

    public enum UnityAdsInitializationError {
        INVALID_ARGUMENT
    }

    public static boolean isSupported() {
        return true;
    }

    public static String getVersion() {
        return "3.7.5";
    }

    public static void initialize(Activity activity, final String gameId, IUnityAdsListener listener,
            boolean testMode, boolean enablePerPlacementLoad) {
        if (listener != null) {
            synchronized (listeners) {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (isEmpty(gameId)) {
                    for (IUnityAdsListener l : listeners()) {
                        l.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "Invalid game id");
                    }
                    return;
                }
                initialized = true;
                token = makeToken(gameId);
            }
        });
    }

    public static void initialize(Context context, final String gameId, boolean testMode, boolean enablePerPlacementLoad,
            final IUnityAdsInitializationListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (isEmpty(gameId)) {
                    if (listener != null) {
                        listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "Invalid game id");
                    }
                    return;
                }
                initialized = true;
                token = makeToken(gameId);
                if (listener != null) {
                    listener.onInitializationComplete();
                }
            }
        });
    }

    public static void load(final String placementId) {
        post(new Runnable() {
            @Override
            public void run() {
                if (isEmpty(placementId)) {
                    for (IUnityAdsListener l : listeners()) {
                        l.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "Invalid placement id");
                    }
                    return;
                }
                // Marks the placement ready without fetching any ad, where Unity Ads requests
                // content first.
                readyPlacements.add(placementId);
                for (IUnityAdsListener l : listeners()) {
                    l.onUnityAdsReady(placementId);
                }
            }
        });
    }

    public static void load(final String placementId, UnityAdsLoadOptions loadOptions, final IUnityAdsLoadListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (isEmpty(placementId)) {
                    if (listener != null) {
                        listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INVALID_ARGUMENT, "Invalid placement id");
                    }
                    return;
                }
                readyPlacements.add(placementId);
                if (listener != null) {
                    listener.onUnityAdsAdLoaded(placementId);
                }
            }
        });
    }

    public static boolean isReady(String placementId) {
        return readyPlacements.contains(placementId);
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        show(activity, placementId, null, listener);
    }

    public static void show(Activity activity, final String placementId, UnityAdsShowOptions showOptions,
            final IUnityAdsShowListener listener) {
        final boolean ready = readyPlacements.remove(placementId);
        post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    if (listener != null) {
                        listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Placement is not ready");
                    }
                    return;
                }
                // Start and completion are reported back to back with no ad displayed, whereas
                // Unity Ads reports completion only after the ad has played or been closed.
                if (listener != null) {
                    listener.onUnityAdsShowStart(placementId);
                }
                for (IUnityAdsListener l : listeners()) {
                    l.onUnityAdsStart(placementId);
                }
                if (listener != null) {
                    listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
                }
                for (IUnityAdsListener l : listeners()) {
                    l.onUnityAdsFinish(placementId, FinishState.COMPLETED);
                }
            }
        });
    }

    /** The bid token the SDK makes on the device once it is initialized (null before): its game id and start time, Base64. */
    public static String getToken() {
        return token;
    }

    private static String makeToken(String gameId) {
        return Base64.encodeToString((gameId + ":" + System.currentTimeMillis()).getBytes(), Base64.NO_WRAP);
    }

    private static List<IUnityAdsListener> listeners() {
        synchronized (listeners) {
            return new ArrayList<IUnityAdsListener>(listeners);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
