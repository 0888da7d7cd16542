/*
 * Adapts a Native ad object to the ad network adapter framework for native ads only; isAdReady,
 * request and display always report false. adapterInit reads and checks the config. getNative
 * builds a Native with the configured host and a keyword string of consent and storage data, then
 * starts loading it on the main thread. The Native calls back nativeAdLoaded or nativeAdError,
 * which update the pending request held in adRequest and then clear it so the next getNative can
 * proceed.
 */
package com.cyreno.advertising;

import android.os.Looper;

import com.cyreno.mwx2.internal.Native;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MWMWX2NativeAdapter extends MWAdNetAdapter implements Native.NativeAdListener {
    /**
     * Created fresh by each getNative call and kept after loading so nativeDisplayFinished can
     * tell it the display ended.
     */
    private Native nativeAd;
    /**
     * The single outstanding request, non-null from getNative until a load or error callback
     * clears it.
     */
    private ACNativeAdRequest adRequest;
    private String primaryHost;
    /**
     * True when primaryhost already contains the adserver path, so getNative uses the host as is
     * instead of appending the path.
     */
    private boolean hasSuffix;

    @Override
    public void adapterInit(JSONObject config) {
        netName = "MWX2";

        // Extra validation of netId;
        if ( ! (netID.length() == 36)) {
            controller.logConfigError("netid may be the wrong length source: " + sourceName);
        }

        hasSuffix = false;
        try {
            // getString throws when the key is absent, and the catch turns that into null.
            primaryHost = config.getString("primaryhost");
        } catch (Throwable e) {
            primaryHost = null;
        }

        if (primaryHost == null) {
            controller.logConfigError("Source=" + sourceName + ", primaryhost missing");
            // Returns before the platform check, so a missing host leaves unusable unchanged.
            return;
        } else if (primaryHost.toLowerCase().contains("/ads/adserver")) {
            controller.logConfigError("Source=" + sourceName + ", primaryhost should not contain /ads/adserver");
            hasSuffix = true;
        }
        // Without the controller.unity flag the adapter is marked unusable.
        if (!controller.unity) {
            unusable = true;
            log("MWX2 native ads only work on Unity");
        }
    }

    @Override
    public String getSDKVersion() {
        return "7.0.2.3";
    }
    
    @Override
    public boolean startNet() {
       return true;
    }

    @Override
    public boolean isAdReady() {
        return false;
    }

    @Override
    public boolean request() {
        return false;
    }

    @Override
    public boolean supportsNative() { return true; }

    /**
     * Posts loadAd to the UI thread, where exceptions are logged because they cannot reach
     * getNative's caller.
     */
    private void getNativeOnUIThread()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    nativeAd.loadAd();
                } catch (Throwable t) {
                    controller.logCriticalError("Exception getnativeOnUIThread", t);
                }
            }
        });
    }

    @Override
    public boolean getNative(ACNativeAdRequest req) {
        // A second call while a load is pending fails at once and marks only the new request with
        // error, leaving the pending one untouched.
        if (adRequest != null) {
            log("only 1 native ad request can be outstanding at a time");
            req.error = true;
            return false;
        }

        req.nativeAdapter = this;
        req.ready = false;
        req.error = false;

        adRequest = req;
        adRequest.adNetwork = "MWX2";
        nativeAd = new Native(activity, netID, this);
        adRequest.nativeAdMWX2 = nativeAd;
        if (hasSuffix) {
            nativeAd.setHostname(primaryHost);
        } else {
            nativeAd.setHostname(primaryHost + "/ads/adserver");
        }

        // Builds comma-separated key:value keywords. For example, keywords "sports", no GDPR, no
        // consent, a consentDate of 1500 ms and no storage data give
        // "sports,gdpr:0,consent:0,consentdate:1".
        StringBuffer stringBuffer = new StringBuffer();

        if( keywords != null) {
            stringBuffer.append(keywords);
        }

        if (stringBuffer.length() > 0) {
            stringBuffer.append(",");
        }

        if (controller.subjectToGDPR) {
            stringBuffer.append("gdpr:1");
        } else {
            stringBuffer.append("gdpr:0");
        }
        if (controller.consentObtained) {
            stringBuffer.append(",consent:1");
        } else {
            stringBuffer.append(",consent:0");
        }
        String ccpaString = controller.getCCPAPrivacyString();
        // The privacy string is passed only when it is exactly four characters long.
        if (ccpaString != null && ccpaString.length() == 4) {
            stringBuffer.append(",us_privacy:" + controller.getCCPAPrivacyString());
        }
        // consentDate is in milliseconds and is truncated to whole seconds.
        stringBuffer.append(",consentdate:" + TimeUnit.MILLISECONDS.toSeconds(controller.consentDate));
        long totalStorage = controller.getTotalDiskSpace();
        long availableStorage = controller.getAvailableDiskSpace();
        // Storage pairs are sent only when both values are positive.
        if(totalStorage > 0 && availableStorage > 0) {
            stringBuffer.append(",totstorage:" + totalStorage);
            stringBuffer.append(",availstorage:" + availableStorage);
        }

        nativeAd.setKeywords(stringBuffer.toString());

        requestStartTime = System.currentTimeMillis();
        // Loads directly when already on the main thread; any other thread hands off to
        // getNativeOnUIThread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
            nativeAd.loadAd();
        else
            getNativeOnUIThread();

        return true;
    }
    @Override
    public void nativeDisplayFinished(ACNativeAdRequest r) {
        dismissTime = System.currentTimeMillis();
        clicked = r.clicked;
        nativeAd.displayFinished();
        controller.adDisplayEvent(this);
    }

    @Override
    public void nativeAdLoaded() {
     try {
         responseTime = System.currentTimeMillis() - requestStartTime;
         log( "nativeAdLoaded" );
         // The request is reset to a fresh, ready state and the other native fields are cleared
         // before it is notified.
         if (adRequest != null) {
             adRequest.shown = false;
             adRequest.clicked = false;
             adRequest.finished = false;
             adRequest.adNetwork = netName;
             adRequest.ready = true;
             adRequest.nativeAdMWX = null;
             adRequest.nativeAdMoPub = null;
             adRequest.nativeAdReady();
             if( controller.unity ) {
                 UnityAdControl.instance.loadNativeImages();
             }
         }
         // Cleared after the callback so getNative accepts a new request.
         adRequest = null;

     } catch(Throwable t) {
         controller.logCriticalError("Exception in nativeAdLoaded", t);
     }
    }

    @Override
    public void nativeAdError() {
        try {
            responseTime = System.currentTimeMillis() - requestStartTime;
            log("nativeAdError ");
            if (adRequest != null) {
                // With an active tier, the tier handles the failure; otherwise the request is
                // flagged and notified directly.
                if( activeTier != null ) {
                    activeTier.nativeFail(adRequest);
                } else {
                    adRequest.error = true;
                    adRequest.nativeAdError();
                }
            }
            adRequest = null;
            // Outside test mode each failure uses up an attempt, and the adapter is disabled once
            // none remain.
            if (!testMode) {
                attempts--;
                if (attempts < 1) {
                    enabled = false;
                }
            }
            if (!testMode && attempts < 1) {
                disableAdapter();
            }
        } catch(Throwable t) {
            controller.logCriticalError("Exception in nativeAdError", t);
        }
    }

    @Override
    public boolean display() { return false; }
}
