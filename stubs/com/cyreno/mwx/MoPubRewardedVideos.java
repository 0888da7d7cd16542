// Stand-in for the MWX SDK's (MoPub-derived) com.cyreno.mwx.MoPubRewardedVideos: loads and shows rewarded videos per ad unit.
package com.cyreno.mwx;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cyreno.common.MediationSettings;
import com.cyreno.common.MoPubReward;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MoPubRewardedVideos {
    private static MoPubRewardedVideoListener sListener;
    private static final Set<String> sReady = new HashSet<String>();

    public static void setRewardedVideoListener(MoPubRewardedVideoListener listener) {
        sListener = listener;
    }

    /** Loaded (posted); an empty ad unit id fails with NETWORK_NO_FILL. */
    public static void loadRewardedVideo(final String adUnitId, String serverHostname, MediationSettings... mediationSettings) {
        post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adUnitId)) {
                    if (sListener != null) {
                        sListener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NETWORK_NO_FILL);
                    }
                    return;
                }
                sReady.add(adUnitId);
                if (sListener != null) {
                    sListener.onRewardedVideoLoadSuccess(adUnitId);
                }
            }
        });
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return sReady.contains(adUnitId);
    }

    /** Started, completed (with the reward), then closed, all posted; nothing when no video is loaded. */
    public static void showRewardedVideo(final String adUnitId) {
        if (!sReady.remove(adUnitId)) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (sListener != null) {
                    sListener.onRewardedVideoStarted(adUnitId);
                }
                if (sListener != null) {
                    sListener.onRewardedVideoCompleted(Collections.singleton(adUnitId), MoPubReward.success("", 0));
                }
                if (sListener != null) {
                    sListener.onRewardedVideoClosed(adUnitId);
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
