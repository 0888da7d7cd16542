// Stand-in for Unity Ads' BannerView (com.unity3d.services.banners): a banner view; load reports onBannerLoaded, or onBannerFailedToLoad for an empty placement id, on the main looper.
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

/**
 * Unlike Unity Ads, this stub requests and shows no banner content: load reports any non-empty
 * placement id as loaded, and the size changes nothing.
 */
public class BannerView extends RelativeLayout {
    private final String placementId;
    private final UnityBannerSize size;
    private IListener listener;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
        this.size = size;
    }

    public interface IListener {
        void onBannerLoaded(BannerView bannerAdView);

        void onBannerClick(BannerView bannerAdView);

        void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo);

        void onBannerLeftApplication(BannerView bannerView);
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (placementId != null && placementId.length() > 0) {
                    listener.onBannerLoaded(BannerView.this);
                } else {
                    listener.onBannerFailedToLoad(BannerView.this, new BannerErrorInfo("Invalid placement id"));
                }
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
