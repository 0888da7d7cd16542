// Stand-in for the MWX SDK's (MoPub-derived) com.cyreno.mwx.MoPubRewardedVideos: loads rewarded videos per ad unit from an MWX host and shows them.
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

    /**
     * GETs the ad unit's ad from serverHostname on a background thread, as AdViewController does for interstitials;
     * loaded, or failed with its error (an empty ad unit id: NETWORK_NO_FILL), posted.
     */
    public static void loadRewardedVideo(final String adUnitId, String serverHostname, MediationSettings... mediationSettings) {
        final String url = TextUtils.isEmpty(adUnitId) ? null
                : new WebViewAdUrlGenerator(null, false).withAdUnitId(adUnitId).generateUrlString(serverHostname);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final MoPubErrorCode error = url == null ? MoPubErrorCode.NETWORK_NO_FILL : AdViewController.fetch(url);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            sReady.add(adUnitId);
                        }
                        if (sListener == null) {
                            return;
                        }
                        if (error == null) {
                            sListener.onRewardedVideoLoadSuccess(adUnitId);
                        } else {
                            sListener.onRewardedVideoLoadFailure(adUnitId, error);
                        }
                    }
                });
            }
        }, "MWX rewarded request").start();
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
                    // The reward is always an empty label and 0, and completion follows the start
                    // at once. MoPub reports completion only after the video has played.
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
