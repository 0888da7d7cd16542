// Stand-in for the MWX SDK's (MoPub-derived) com.cyreno.mwx.MoPubInterstitial: an interstitial loaded through its MoPubInterstitialView.
package com.cyreno.mwx;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    public class MoPubInterstitialView extends MoPubView {
        public MoPubInterstitialView(Context context) {
            super(context);
        }

        @Override
        void adLoaded() {
            if (mInterstitialView != this) {
                return;
            }
            mReady = true;
            if (mListener != null) {
                mListener.onInterstitialLoaded(MoPubInterstitial.this);
            }
        }

        @Override
        void adFailed(MoPubErrorCode errorCode) {
            if (mInterstitialView != this) {
                return;
            }
            mReady = false;
            if (mListener != null) {
                mListener.onInterstitialFailed(MoPubInterstitial.this, errorCode);
            }
        }
    }

    private MoPubInterstitialView mInterstitialView;
    private InterstitialAdListener mListener;
    private boolean mReady;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        mInterstitialView = new MoPubInterstitialView(activity);
        mInterstitialView.setAdUnitId(adUnitId);
    }

    protected void setInterstitialView(MoPubInterstitialView interstitialView) {
        mInterstitialView = interstitialView;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void setKeywords(String keywords) {
        mInterstitialView.setKeywords(keywords);
    }

    public void load() {
        mReady = false;
        mInterstitialView.loadAd();
    }

    public boolean isReady() {
        return mReady;
    }

    /** Shown, then dismissed (posted); false when no ad is loaded. */
    public boolean show() {
        if (!mReady) {
            return false;
        }
        mReady = false;
        // Shown and dismissed arrive back to back in one posted task. A real interstitial is
        // dismissed only when the user closes it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onInterstitialShown(MoPubInterstitial.this);
                }
                if (mListener != null) {
                    mListener.onInterstitialDismissed(MoPubInterstitial.this);
                }
            }
        });
        return true;
    }
}
