/*
 * Connects a native-ad SDK to the MWAdNetAdapter framework, which serves only native ads through
 * it. adapterInit reads the source configuration and startNet starts the SDK once, using static
 * flags shared through MWMWXAdapter. getNative keeps one pending ACNativeAdRequest and builds the
 * network request on the UI thread, with a keyword string of privacy and storage values. The SDK
 * then calls back onNativeLoad or onNativeFail, which complete or fail that request and clear it
 * so another can start. info holds the last response details, and addInfoToEvent copies them into
 * reporting events.
 */
package com.cyreno.advertising;

import android.os.Build;
import android.os.Looper;

import com.cyreno.common.MoPub;
import com.cyreno.common.SdkConfiguration;
import com.cyreno.common.SdkInitializationListener;
import com.cyreno.common.privacy.PersonalInfoManager;
import com.cyreno.nativeads.MoPubNative;
import com.cyreno.nativeads.MoPubStaticNativeAdRenderer;
import com.cyreno.nativeads.NativeAd;
import com.cyreno.nativeads.NativeErrorCode;
import com.cyreno.nativeads.RequestParameters;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MWMWXNativeAdapter extends MWAdNetAdapter implements MoPubNative.MoPubNativeNetworkListener {

    /**
     * The request waiting for an SDK callback; non-null means a load is in progress, and both
     * callbacks reset it to null.
     */
    private ACNativeAdRequest adRequest;
    private String primaryHost;
    /**
     * True when primaryHost already ends in the ad-server path, so finishGetNative must not append
     * it again.
     */
    private boolean hasSuffix;

    /**
     * Handler captured at init so the callbacks can put it back if it was replaced while a load
     * was running.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    /**
     * Response details from the last successful load; cleared at each new getNative so a failed
     * load leaves no stale details.
     */
    private MWMoPubAdInfo info;

    @Override
    public void adapterInit(JSONObject entry) {
        netName = "MWX";
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Only logs a configuration error; a wrong-length id still lets initialization go on.
        if (netID.length() != 36) {
            controller.logConfigError("netid may be the wrong length source: " + sourceName);
        }

        hasSuffix = false;
        try {
            primaryHost = entry.getString("primaryhost");
        } catch (Throwable e){
            primaryHost = null;
        }

        // A missing primaryhost returns early, which skips the API-level check below.
        if (primaryHost == null) {
            controller.logConfigError("Source=" + sourceName + ", primaryhost missing");
            return;
        } else if (primaryHost.toLowerCase().contains("/ads/adserver")) {
            controller.logConfigError("Source=" + sourceName + ", primaryhost should not contain /ads/adserver");
            hasSuffix = true;
        }

        // Below API level 16 the adapter is marked unusable rather than failing at init.
        if (Build.VERSION.SDK_INT < 16) {
            unusable = true;
        }
    }

    @Override
    public String getSDKVersion() {
        try {
            // Reads the version through reflection, so a missing class or field gives "Unknown"
            // instead of an exception.
            Class<?> c = Class.forName("com.cyreno.common.MoPub");
            if (c != null) {
                return (String) c.getField("MBW_SDK_VERSION").get(c);
            }
        } catch (Throwable e) {
        }
        return "Unknown";
    }

    @Override
    public boolean startNet() {
        // The initialized flag is static and shared, so only the first adapter to start
        // initializes the SDK.
        if (MWMWXAdapter.initialized) {
            return true;
        }

        MWMWXAdapter.initialized = true;

        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(netID).build();
        MoPub.initializeSdk(activity, sdkConfiguration, initSdkListener());

        MoPub.setLocationAwareness(MoPub.LocationAwareness.DISABLED);

        // Requests are refused until the listener below sets this flag after SDK setup completes.
        MWMWXAdapter.sdkReady = false; // until onInitializationFinished

        return true;
    }

    private SdkInitializationListener initSdkListener() {

        return new SdkInitializationListener() {

            @Override
            public void onInitializationFinished() {
                log("MWX sdk Initialized");

                try {
                    PersonalInfoManager manager =  MoPub.getPersonalInformationManager();

                    // Consent is granted only after initialization, because the personal-info
                    // manager is fetched from the finished SDK.
                    if (controller.consentObtained) {
                        manager.grantConsent();
                    }

                    MWMWXAdapter.sdkReady = true;
                } catch (Throwable e) {
                    controller.logCriticalError("MWX post initilization failed ", e);
                }
            }
        };
    }

    @Override
    public boolean request() {
        // This adapter serves only native ads, so the request, display and ready checks for other
        // ad types always report false.
        return false;
    }

    @Override
    public void addInfoToEvent(HashMap<String, Object> event) {
        if (info == null) return;

        if (info.adDomain != null) event.put("advertiser", info.adDomain);
        if (info.bidderName != null) event.put("bidder", info.bidderName);
        if (info.bidPrice != null) event.put("bid", info.bidPrice);
        if (info.chargePrice != null) event.put("price", info.chargePrice);

        // fullAdType takes priority, and adType is used only when it is null.
        if (info.fullAdType != null) event.put("adtype", info.fullAdType);
        else if (info.adType != null) event.put("adtype", info.adType);

        if (info.networkType != null) event.put("networktype", info.networkType);
    }

    @Override
    public boolean display() {
        return false;
    }

    @Override
    public boolean supportsNative() {
        return true;
    }


    private void getNativeOnUIThread() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    finishGetNative();
                } catch (Throwable e) {
                    controller.logCriticalError("Exception getnativeOnUIThread", e);
                }
            }
        });
    }

    private void finishGetNative() {
        MoPubNative moPubNative = new MoPubNative(adRequest.activity, netID, this);

        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(adRequest.vbMWX);

        moPubNative.registerAdRenderer(adRenderer);

        EnumSet<RequestParameters.NativeAdAsset> assets;

        // A mainImageId of 0 means the layout has no main image, so that asset is not requested.
        if (adRequest.mainImageId == 0) {
            assets = EnumSet.of(RequestParameters.NativeAdAsset.TITLE,
                    RequestParameters.NativeAdAsset.TEXT,
                    RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
                    RequestParameters.NativeAdAsset.ICON_IMAGE);
        } else {
            assets = EnumSet.of(RequestParameters.NativeAdAsset.TITLE,
                    RequestParameters.NativeAdAsset.TEXT,
                    RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
                    RequestParameters.NativeAdAsset.MAIN_IMAGE,
                    RequestParameters.NativeAdAsset.ICON_IMAGE);
        }

        StringBuffer keys = new StringBuffer();
        if (keywords != null) {
            keys.append(keywords);
        }
        // The comma is added only when caller keywords exist, so the string never starts with a
        // separator.
        if (keys.length() > 0)
            keys.append(",");
        if (controller.subjectToGDPR) {
            keys.append("gdpr:1");
        } else {
            keys.append("gdpr:0");
        }

        if (controller.consentObtained) {
            keys.append(",consent:1");
        } else {
            keys.append(",consent:0");
        }

        String usPrivacyString = controller.getCCPAPrivacyString();
        // The privacy string is added only when it is exactly four characters long.
        if ((usPrivacyString != null) && (usPrivacyString.length() == 4)) {
            keys.append(",us_privacy:" + controller.getCCPAPrivacyString());
        }

        // The consent date is turned from milliseconds to whole seconds, truncating, so 90500 ms
        // gives "consentdate:90".
        keys.append(",consentdate:" + TimeUnit.MILLISECONDS.toSeconds(controller.consentDate));

        long tot = controller.getTotalDiskSpace();
        long avail = controller.getAvailableDiskSpace();

        // Storage values are sent only when both are positive. For example, keywords "news" with
        // GDPR and no consent gives
        // "news,gdpr:1,consent:0,consentdate:90,totstorage:T,availstorage:A".
        if( (tot > 0) && (avail > 0) ) {
            keys.append(",totstorage:" + tot);
            keys.append(",availstorage:" + avail);
        }

        RequestParameters rp = (new RequestParameters.Builder()).keywords(keys.toString()).desiredAssets(assets).build();
        requestStartTime = System.currentTimeMillis();

        // The host gets the ad-server path appended unless hasSuffix shows it already has one.
        if (this.primaryHost != null) {
            if (hasSuffix) {
                moPubNative.makeMBWRequest(rp, this.primaryHost, MWAdNetController.CyrenoID);
            }else{
                String host = this.primaryHost + "/ads/adserver";
                moPubNative.makeMBWRequest(rp, host, MWAdNetController.CyrenoID);
            }
        }else{
            moPubNative.makeMBWRequest(rp, "api.adserver-host.example/ads/adserver", MWAdNetController.CyrenoID);
        }
    }

    @Override
    public boolean getNative(ACNativeAdRequest request) {

        if (!MWMWXAdapter.sdkReady) {
            log("MWX sdk not ready");

            if (request != null) {
                request.error = true;
            }

            return false;
        }

        // Only one load may be pending; a second call fails until a callback clears adRequest.
        if (adRequest != null) {
            log("only 1 native ad request can be outstanding at a time");
            request.error = true;
            return false;
        }

        info = null;

        request.nativeAdapter = this;
        request.createViewBinderMWX();
        request.ready = false;
        request.error = false;
        adRequest = request;


        // The SDK request is made on the main thread, directly when already there and otherwise
        // posted through runOnUiThread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            finishGetNative();
        } else {
            getNativeOnUIThread();
        }

        return true;
    }

    @Override
    public boolean isAdReady() {
        return false;
    }

    @Override
    public void nativeDisplayFinished(ACNativeAdRequest request) {

        // Records the dismiss time and the click state from the finished request, then reports the
        // display.
        dismissTime = System.currentTimeMillis();
        clicked = request.clicked;
        controller.adDisplayEvent(this);
    }

    private String getNetworkName(NativeAd nativeAd) {

        String nn = "MWX";

        try {
            // The network is found by searching the ad class name, then the renderer class name,
            // for known network words; any exception keeps "MWX".
            String adclass = nativeAd.getBaseNativeAd().getClass().getSimpleName().toLowerCase();
            if (adclass.indexOf("facebook") >= 0) {
                nn = "Facebook";
            } else if (adclass.indexOf("millennial") >= 0) {
                nn = "Millennial Media";
            } else if (adclass.indexOf("flurry") >= 0) {
                nn = "Flurry";
            } else {
                String renderClass = nativeAd.getMoPubAdRenderer().getClass().getSimpleName().toLowerCase();
                if (renderClass.indexOf("facebook") >= 0) {
                    nn = "Facebook";
                } else if (renderClass.indexOf("millennial") >= 0) {
                    nn = "Millennial Media";
                } else if (renderClass.indexOf("flurry") >= 0) {
                    nn = "Flurry";
                }
            }
        } catch (Throwable e) {

        }

        return nn;
    }

    @Override
    public void onNativeLoad(NativeAd nativeAd) {
        try {
            responseTime = System.currentTimeMillis() - requestStartTime;

            String nn = getNetworkName(nativeAd);
            log("onNativeLoad network=" + nn);

            // Restores the handler only when one was captured and another is now installed.
            if ((defaultExceptionHandler != null) && (defaultExceptionHandler != Thread.getDefaultUncaughtExceptionHandler())) {
                log("restoring default exception handler");
                Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
            }

            // Response details are fetched by netID for later event reporting.
            info = MWAdTrackMoPub.getResponse(netID);

            if (adRequest != null) {
                adRequest.shown = false;
                adRequest.clicked = false;
                adRequest.finished = false;
                adRequest.adNetwork = nn;
                adRequest.ready =  true;
                adRequest.nativeAdMWX = nativeAd;
                adRequest.nativeAdMoPub = null;

                // The request becomes the ad's event listener, so impressions and clicks reach it
                // directly.
                nativeAd.setMoPubNativeEventListener(adRequest);

                adRequest.nativeAdReady();

                if (controller.unity) {
                    UnityAdControl.instance.loadNativeImages();
                }

            }

            // Cleared even when no request was pending, which allows the next getNative.
            adRequest = null;

        } catch (Throwable e) {
            controller.logCriticalError("Exception in onNativeLoad", e);
        }
    }

    @Override
    public void onNativeFail(NativeErrorCode errorCode) {
        try {

            responseTime = System.currentTimeMillis() - requestStartTime;
            log("onNativeFail: " + errorCode.toString());

            if ((defaultExceptionHandler != null) && (defaultExceptionHandler != Thread.getDefaultUncaughtExceptionHandler())) {
                log("restoring default exception handler");
                Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
            }


            if (adRequest != null) {

                // When a tier is active the tier handles the failure; otherwise the request is
                // marked failed here.
                if (activeTier != null) {
                    activeTier.nativeFail(adRequest);
                } else {
                    adRequest.error = true;
                    adRequest.nativeAdError();
                }
            }

            adRequest = null;

            // Outside test mode each failure uses one attempt; when fewer than one remain, for
            // example going from 1 to 0, the adapter is disabled.
            if (!testMode) {
                attempts--;

                if (attempts < 1) {
                    enabled = false;
                }
            }

            if( (!testMode) && (attempts < 1) ) {
                disableAdapter();
            }
        } catch (Throwable e) {
            controller.logCriticalError("Exception in onNativeFail", e);
        }
    }
}
