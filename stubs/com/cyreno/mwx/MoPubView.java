// Stand-in for the MWX SDK's (MoPub-derived) com.cyreno.mwx.MoPubView: the ad view whose AdViewController loads its ads.
package com.cyreno.mwx;

import android.content.Context;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
    protected AdViewController mAdViewController;

    public MoPubView(Context context) {
        super(context);
        mAdViewController = new AdViewController(context, this);
    }

    public void setAdUnitId(String adUnitId) {
        mAdViewController.setAdUnitId(adUnitId);
    }

    /** The stand-in never refreshes on its own (the refresh interval comes with an ad server's answer). */
    public void setAutorefreshEnabled(boolean enabled) {
    }

    void setKeywords(String keywords) {
        mAdViewController.setKeywords(keywords);
    }

    void loadAd() {
        mAdViewController.loadAd();
    }

    /** Called by the AdViewController on the main looper. */
    void adLoaded() {
    }

    /** Called by the AdViewController on the main looper. */
    void adFailed(MoPubErrorCode errorCode) {
    }
}
