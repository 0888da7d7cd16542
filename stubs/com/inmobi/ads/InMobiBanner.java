// Stand-in for the InMobi SDK's InMobiBanner (com.inmobi.ads): a banner view; load reports onAdLoadSucceeded, or onAdLoadFailed for an invalid placement id, on the main looper.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;

public final class InMobiBanner extends RelativeLayout {
    private final long placementId;
    private BannerAdEventListener listener;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (placementId > 0) {
                    listener.onAdLoadSucceeded(InMobiBanner.this);
                } else {
                    listener.onAdLoadFailed(InMobiBanner.this, new InMobiAdRequestStatus("Invalid placement id"));
                }
            }
        });
    }
}
