/*
 * Holds one native ad request: the layout and view ids used to render it, plus whichever of three
 * ad sources is filled (a Native object, a MoPub NativeAd, or the in-house NativeAd). Once ready
 * is true, rendering code calls getViewForDisplay, which builds the view through the AdapterHelper
 * and ViewBinder that match the filled source. readyToDisplayNativeAd records the impression and
 * revenue, and clickOnUIThread forwards a click to that same source. The listener callbacks set
 * shown and clicked, which displayFinished reads when it reports back to nativeAdapter. activity,
 * nativeAdapter and the ad fields are only read here, so subclasses or same-package code must set
 * them first.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.cyreno.mwx2.internal.Native;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import com.cyreno.nativeads.ViewBinder;
import com.mopub.nativeads.AdapterHelper;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.StaticNativeAd;

import java.lang.reflect.Method;

public class ACNativeAdRequest implements NativeAd.MoPubNativeEventListener, com.cyreno.nativeads.NativeAd.MoPubNativeEventListener {

    /**
     * Android resource ids copied into whichever ViewBinder is built; any id not given to the
     * Builder stays 0.
     */
    private int layoutId;
    private int titleId;
    private int textId;
    private int callToActionId;
    protected int mainImageId;
    private int iconImageId;
    private int privacyInformationIconImageId;

    /**
     * getViewForDisplay returns null until this is true.
     */
    public boolean ready;
    public boolean clicked;
    public boolean shown;
    public boolean error;
    /**
     * Set on the first displayFinished call so the adapter is told at most once per request.
     */
    protected boolean finished;

    protected Activity activity;

    protected com.mopub.nativeads.ViewBinder vbMoPub;
    protected NativeAd nativeAdMoPub;

    protected Native nativeAdMWX2;
    protected ViewBinder vbMWX;
    protected com.cyreno.nativeads.NativeAd nativeAdMWX;

    /**
     * May be null; each use in this class checks for null first.
     */
    protected MWAdNetAdapter nativeAdapter;
    public String adNetwork;

    public ACNativeAdRequest(Builder builder) {
        this.layoutId = builder.layoutId;
        this.titleId = builder.titleId;
        this.textId = builder.textId;
        this.callToActionId = builder.callToActionId;
        this.mainImageId = builder.mainImageId;
        this.iconImageId = builder.iconImageId;
        this.privacyInformationIconImageId = builder.privacyInformationIconImageId;
    }

    public ACNativeAdRequest(int layoutId, int titleId, int textId, int callToActionId, int mainImageId, int iconImageId,
        int privacyInformationIconImageId) {

        this.layoutId = layoutId;
        this.titleId = titleId;
        this.textId = textId;
        this.callToActionId = callToActionId;
        this.mainImageId = mainImageId;
        this.iconImageId = iconImageId;
        this.privacyInformationIconImageId = privacyInformationIconImageId;
    }

    /**
     * The last-click flag is written on every call, even a repeat one, because it comes before the
     * finished check; only the first call reaches the adapter.
     */
    public final void displayFinished() {

        if (this.clicked) {
            MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_NATIVE, 1); // true
        }
        else {
            MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_NATIVE, 0); // false
        }

        if (this.finished) {
            return;
        }

        this.finished = true;

        if (this.nativeAdapter != null) {
            this.nativeAdapter.nativeDisplayFinished(this);
        }
    }

    /**
     * Empty hook for subclasses to override.
     */
    public void nativeAdReady() {
    }

    /**
     * Empty hook for subclasses to override.
     */
    public void nativeAdError() {
    }

    /**
     * Asks the UnityAdControl singleton to load the native images; UnityAdControl.instance must
     * already be set.
     */
    public void unityNativeAdReady() {
        UnityAdControl.instance.loadNativeImages();
    }

    /***** Call this from the rendering code to get the view for onscreen display *****/
    public final View getViewForDisplay(ViewGroup parent) {

        // Without ready, callers get null rather than a view built from an ad that is not loaded.
        if (!this.ready) {
            return null;
        }

        // The MoPub path wins when both ad and binder are present; createViewBinderMoPub and
        // createViewBinderMWX each null the other binder, so at most one branch can match.
        if (this.nativeAdMoPub != null && this.vbMoPub != null) {
            final View adView = new AdapterHelper(this.activity, 0, 2).getAdView(null, parent, this.nativeAdMoPub, this.vbMoPub);
            if (this.nativeAdapter != null) {
                // displayTime is stamped when the view is built, not when it is shown.
                this.nativeAdapter.displayTime = System.currentTimeMillis();
            }

            return adView;
        }
        else if (this.nativeAdMWX != null && this.vbMWX != null) {
            final View adView = new com.cyreno.nativeads.AdapterHelper(this.activity, 0, 2).getAdView(null, parent, this.nativeAdMWX, this.vbMWX);
            if (this.nativeAdapter != null) {
                this.nativeAdapter.displayTime = System.currentTimeMillis();
            }

            return adView;
        }

        // Reached when neither source has both its ad and its matching binder, for example a MoPub
        // ad with only vbMWX built.
        return null;
    }

    @Override
    public void onImpression(View view) {
        this.shown = true;
    }

    @Override
    public void onClick(View view) {
        this.clicked = true;
    }

    /**
     * Falls back to "Unknown" when no adapter is attached.
     */
    public String unityAdNetName() {
        if (this.nativeAdapter != null) {
            return this.nativeAdapter.netName;
        }

        return "Unknown";
    }

    /**
     * Builds the MoPub binder from the stored ids; call it before getViewForDisplay when the ad is
     * a MoPub one.
     */
    protected void createViewBinderMoPub() {

        this.vbMWX = null;      // Can not use both ViewBinders.
        this.vbMoPub = new com.mopub.nativeads.ViewBinder.Builder(this.layoutId)
                .mainImageId(this.mainImageId)
                .iconImageId(this.iconImageId)
                .titleId(this.titleId)
                .textId(this.textId)
                .callToActionId(this.callToActionId)
                .privacyInformationIconImageId(this.privacyInformationIconImageId)
                .build();
    }

    /**
     * Same ids as the MoPub binder, but for the in-house renderer; clears vbMoPub so
     * getViewForDisplay takes the in-house branch.
     */
    protected void createViewBinderMWX() {

        this.vbMoPub = null;
        this.vbMWX = new ViewBinder.Builder(this.layoutId)
                .mainImageId(this.mainImageId)
                .iconImageId(this.iconImageId)
                .titleId(this.titleId)
                .textId(this.textId)
                .callToActionId(this.callToActionId)
                .privacyInformationIconImageId(this.privacyInformationIconImageId)
                .build();
    }

    /**
     * Sources are tried in order: Native, then MoPub, then in-house. Native supports only "Title",
     * "Text" and "CallToAction" and returns null for any other name, while the other paths return
     * "" on failure. For MoPub and in-house ads, "Title" becomes a reflective call to getTitle on
     * the ad's superclass. Any throwable, such as NoSuchMethodException for an unknown name, is
     * printed and "" is returned.
     */
    protected String getNativeAdAttribute(String attrib) {
        BaseNativeAd baseNativeAd = null;
        Method method;
        String temp = "";

        try {
            if (this.nativeAdMWX2 != null) {
                if (attrib.equals("Title")) {
                    return this.nativeAdMWX2.getTitleText();
                }
                else if (attrib.equals("Text")) {
                    return this.nativeAdMWX2.getMainText();
                }
                else if (attrib.equals("CallToAction")) {
                    return this.nativeAdMWX2.getCallToActionText();
                }

                Log.d("ACNativeAdRequest", "Unknown native attribute: " + attrib);
                return null;
            }

            // A missing base ad returns "" at once without trying the in-house source.
            if (this.nativeAdMoPub != null) {
                baseNativeAd = this.nativeAdMoPub.getBaseNativeAd();

                if (baseNativeAd == null) {
                    return "";
                }

                // attribute getters are declared on the base class of the concrete ad
                method = baseNativeAd.getClass().getSuperclass().getDeclaredMethod("get" + attrib);
                temp = (String) method.invoke(baseNativeAd);

                // A null from the MoPub getter falls through to the in-house source, then to "".
                if (temp != null) {
                    return temp;
                }
            }

            if (this.nativeAdMWX != null) {
                com.cyreno.nativeads.BaseNativeAd baseNativeAdMWX = this.nativeAdMWX.getBaseNativeAd();

                if (baseNativeAdMWX == null) {
                    return "";
                }

                method = baseNativeAdMWX.getClass().getSuperclass().getDeclaredMethod("get" + attrib);
                temp = (String) method.invoke(baseNativeAdMWX);

                if (temp != null) {
                    return temp;
                }
            }
        }
        catch (Throwable ignore) {
            ignore.printStackTrace();
        }

        return "";
    }

    /**
     * Bookkeeping runs first: display time, last network and revenue for the adapter. Then the
     * impression goes to the first non-null source only. incNextSlot is advanced only for the
     * MoPub and in-house sources, not for Native. Any throwable, including a failed StaticNativeAd
     * cast, is printed and swallowed.
     */
    protected void readyToDisplayNativeAd() {
        try {
            if (this.nativeAdapter != null) {
                this.nativeAdapter.displayTime = System.currentTimeMillis();
                MWAdNetController._instance.storeLastNativeAdNet(this.nativeAdapter.netName);
                this.nativeAdapter.controller.handleRevenueTracking(MWAdNetController.AdTypes.NATIVE, this.nativeAdapter.getNativePrice());
            }

            if (this.nativeAdMWX2 != null) {
                this.nativeAdMWX2.impression();
            }
            else if (this.nativeAdMoPub != null) {
                StaticNativeAd sNativeAd = (StaticNativeAd) this.nativeAdMoPub.getBaseNativeAd();
                // Passing null as the view records the impression without a rendered view
                // reference.
                sNativeAd.recordImpression(null);
                MWAdNetController._instance.incNextSlot(MWAdNetController.AdTypes.NATIVE);
            }
            else if (this.nativeAdMWX != null) {
                com.cyreno.nativeads.StaticNativeAd sNativeAd = (com.cyreno.nativeads.StaticNativeAd) this.nativeAdMWX.getBaseNativeAd();
                sNativeAd.recordImpression(null);
                MWAdNetController._instance.incNextSlot(MWAdNetController.AdTypes.NATIVE);
            }
        }
        catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Posts the click onto the UI thread. activity must be non-null, because runOnUiThread is
     * called outside the try block.
     */
    protected void clickOnUIThread() {
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Same source priority as readyToDisplayNativeAd, so the click goes to the
                    // source that took the impression.
                    if (ACNativeAdRequest.this.nativeAdMWX2 != null) {
                        ACNativeAdRequest.this.nativeAdMWX2.click();
                    }
                    else if (ACNativeAdRequest.this.nativeAdMoPub != null) {
                        StaticNativeAd sNativeAd = (StaticNativeAd) ACNativeAdRequest.this.nativeAdMoPub.getBaseNativeAd();
                        sNativeAd.handleClick(null);
                    }
                    else if (ACNativeAdRequest.this.nativeAdMWX != null) {
                        com.cyreno.nativeads.StaticNativeAd sNativeAd = (com.cyreno.nativeads.StaticNativeAd) ACNativeAdRequest.this.nativeAdMWX.getBaseNativeAd();
                        sNativeAd.handleClick(null);
                    }
                }
                catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }
        });
    }

    /**
     * Only layoutId is required and is final; each other id defaults to 0 unless its setter is
     * called, and each setter returns this for chaining.
     */
    public static final class Builder {
        private final int layoutId;
        private int titleId;
        private int textId;
        private int callToActionId;
        private int mainImageId;
        private int iconImageId;
        private int privacyInformationIconImageId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public final Builder titleId(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public final Builder textId(int textId) {
            this.textId = textId;
            return this;
        }

        public final Builder callToActionId(int callToActionId) {
            this.callToActionId = callToActionId;
            return this;
        }

        public final Builder mainImageId(int mainImageId) {
            this.mainImageId = mainImageId;
            return this;
        }

        public final Builder iconImageId(int iconImageId) {
            this.iconImageId = iconImageId;
            return this;
        }

        public final Builder privacyInformationIconImageId(int privacyInformationIconImageId) {
            this.privacyInformationIconImageId = privacyInformationIconImageId;
            return this;
        }

        /**
         * Builds a request that copies the ids only; ads, activity and adapter still have to be
         * set on it.
         */
        public final ACNativeAdRequest build() {
            return new ACNativeAdRequest(this);
        }
    }
}
