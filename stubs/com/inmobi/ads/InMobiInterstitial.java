// Stand-in for the InMobi SDK's InMobiInterstitial (com.inmobi.ads): load reports onAdLoadSucceeded (onAdLoadFailed for an invalid placement id); show reports onAdDismissed when the ad closes; all on the main looper. No creative id or bid meta info without InMobi's servers.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

import org.json.JSONObject;

public final class InMobiInterstitial {
    private final long placementId;
    private final InterstitialAdEventListener listener;
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void load() {
        ready = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (placementId > 0) {
                    ready = true;
                    if (listener != null) {
                        listener.onAdLoadSucceeded(InMobiInterstitial.this);
                    }
                } else if (listener != null) {
                    listener.onAdLoadFailed(InMobiInterstitial.this, new InMobiAdRequestStatus("Invalid placement id"));
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (!ready) {
            return;
        }
        ready = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdDismissed(InMobiInterstitial.this);
                }
            }
        });
    }

    public String getCreativeId() {
        return null;
    }

    public JSONObject getAdMetaInfo() {
        return null;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
