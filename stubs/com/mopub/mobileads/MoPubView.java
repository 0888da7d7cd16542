// Stand-in for the MoPub SDK's com.mopub.mobileads.MoPubView: a banner view that loads an ad for an ad unit.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    public enum MoPubAdSize {
        HEIGHT_50(50),
        HEIGHT_90(90);

        private final int heightDp;

        MoPubAdSize(int heightDp) {
            this.heightDp = heightDp;
        }
    }

    private String mAdUnitId;
    private String mKeywords;
    private BannerAdListener mListener;
    private boolean mDestroyed;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    /** The stand-in never refreshes on its own (the refresh interval comes with an ad server's answer). */
    public void setAutorefreshEnabled(boolean enabled) {
    }

    /** The banner's height: the size's dp in pixels. */
    public void setAdSize(MoPubAdSize adSize) {
        setMinimumHeight((int) (adSize.heightDp * getResources().getDisplayMetrics().density + 0.5f));
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mListener = listener;
    }

    public void setKeywords(String keywords) {
        mKeywords = keywords;
    }

    /** Loaded (posted); an empty ad unit id fails with NETWORK_NO_FILL; nothing after destroy(). */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed || mListener == null) {
                    return;
                }
                if (TextUtils.isEmpty(mAdUnitId)) {
                    mListener.onBannerFailed(MoPubView.this, MoPubErrorCode.NETWORK_NO_FILL);
                } else {
                    mListener.onBannerLoaded(MoPubView.this);
                }
            }
        });
    }

    public void destroy() {
        mDestroyed = true;
        removeAllViews();
    }
}
