/*
 * Adapts the IronSource demand-only SDK to the MWAdNetAdapter lifecycle for interstitial and
 * rewarded video ads. adapterInit reads the app id from JSON, startNet applies consent and starts
 * the SDK, request loads an ad for zoneID and display shows it once ready. The SDK's callbacks
 * feed results back to the base class through requestSuccess, requestError, adDismissed,
 * adRewarded and reportClick. The static flags are shared by every adapter instance in the
 * process, while adReady and needReward belong to one instance.
 */
package com.cyreno.advertising;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.utils.IronSourceUtils;

import org.json.JSONObject;

public class MWIronSourceAdapter extends MWAdNetAdapter implements ISDemandOnlyRewardedVideoListener,
        ISDemandOnlyInterstitialListener {
    private String appID;
    /**
     * Static, so the SDK is started once per process however many adapters exist.
     */
    private static boolean initialized = false;
    private boolean adReady;
    /**
     * Set when the SDK grants a reward before the ad has closed, so the reward is paid on close.
     */
    private boolean needReward;
    /**
     * Static lock that allows only one load at a time across all instances; only the four load
     * callbacks clear it.
     */
    private static boolean IronSourceInProgress = false;

    @Override
    public void adapterInit(JSONObject config) {
        netName = "IronSource";
        try {
            // getString throws when the key is absent; the empty catch leaves appID null so the
            // check below marks the adapter unusable.
            appID = config.getString("appid");
        } catch (Throwable e) {
        }
        if (appID == null) {
            unusable = true;
            controller.logConfigError("appid missing source=" + sourceName);
            return;
        }
        if (zoneID == null) {
            unusable = true;
            controller.logConfigError("zoneid missing source=" + sourceName);
            return;
        }
        checkUnity();
    }

    @Override
    public void revokeConsent() {
        IronSource.setConsent(false);
    }

    @Override
    public String getSDKVersion() {
        return IronSourceUtils.getSDKVersion();
    }

    @Override
    public boolean startNet() {
        log("startNet");
        adReady = false;
        // Only the first instance to get here applies consent and calls init; later calls just
        // reset adReady and return true.
        if (initialized) {
            return true;
        }

        if (controller.subjectToGDPR) {
            if (controller.consentObtained) {
                IronSource.setConsent(true);
            } else {
                IronSource.setConsent(false);
            }
        } else {
            String ccpaString = controller.getCCPAPrivacyString();
            // A four-character string is read by its third character, e.g. "1YYN" gives 'Y' and
            // do_not_sell "true", while "1YNN" gives "false"; null or any other length also gives
            // "false".
            if (ccpaString != null && ccpaString.length() == 4) {
                if (ccpaString.charAt(2) == 'Y') {
                    IronSource.setMetaData("do_not_sell", "true");
                } else {
                    IronSource.setMetaData("do_not_sell", "false");
                }
            } else {
                IronSource.setMetaData("do_not_sell", "false");
            }
        }

        // Both listeners are set before init so that no early callback is missed.
        IronSource.setISDemandOnlyInterstitialListener(this);
        IronSource.setISDemandOnlyRewardedVideoListener(this);
        IronSource.initISDemandOnly(activity, appID, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO);
        initialized = true;
        return true;
    }

    @Override
    public boolean isAdReady() {
        return adReady;
    }

    @Override
    public boolean request() {
        log("request");
        // While any instance has a load pending, this returns false without loading.
        if (IronSourceInProgress) {
            log("Another IronSource request in progress");
            return false;
        }

        IronSourceInProgress = true;
        adReady = false;

        if (rewarded) {
            // Registering again sends this load's callbacks to this instance, since another
            // instance may have set itself as the listener since startNet.
            IronSource.setISDemandOnlyRewardedVideoListener(this);
            IronSource.loadISDemandOnlyRewardedVideo(this.zoneID);
        } else {
            IronSource.setISDemandOnlyInterstitialListener(this);
            IronSource.loadISDemandOnlyInterstitial(this.zoneID);
        }
        return true;
    }

    @Override
    public boolean display() {
        log("display");
        // A capped placement returns false before needReward is reset.
        if (IronSource.isInterstitialPlacementCapped(this.netID)) {
            return false;
        }
        // Clears a reward flag left over from an earlier showing.
        needReward = false;
        if(!isAdReady()) {
            return false;
        }
        controller.setNoStartStop();

        if (rewarded) {
            IronSource.setISDemandOnlyRewardedVideoListener(this);
            IronSource.showISDemandOnlyRewardedVideo(this.zoneID);
        } else {
            IronSource.setISDemandOnlyInterstitialListener(this);
            IronSource.showISDemandOnlyInterstitial(this.zoneID);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        IronSource.onResume(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        IronSource.onPause(activity);
    }

    // Events from interstitial ad
    @Override
    public void onInterstitialAdReady(String instanceId) {
        IronSourceInProgress = false;
        // A repeated ready callback for an ad already marked ready does not report success a
        // second time.
        if (!adReady) {
            adReady = true;
            requestSuccess();
        }
    }

    @Override
    public void onInterstitialAdLoadFailed(String instanceId, IronSourceError error) {
        IronSourceInProgress = false;
        adReady = false;
        log("No ad, error: " + error.getErrorMessage());
        requestError();
    }

    @Override
    public void onInterstitialAdOpened(String instanceId) {
            log("onInterstitialAdOpened");
    }

    @Override
    public void onInterstitialAdClosed(String instanceId) {
        log("onInterstitialAdClosed");
        adReady = false;
        adDismissed();
    }

    @Override
    public void onInterstitialAdShowFailed(String instanceId, IronSourceError error) {
        log("Error while displaying ad: " + error.getErrorMessage());
        adDismissed();
        adReady = false;
        // After a failed show the ad counts as dismissed and the adapter is then disabled.
        disableAdapter();
    }

    @Override
    public void onInterstitialAdClicked(String instanceId) {
        reportClick();
    }

    // Events from Video ad
    @Override
    public void onRewardedVideoAdLoadSuccess(String instanceId) {
        IronSourceInProgress = false;
        if (!adReady) {
            adReady = true;
            requestSuccess();
        }
    }

    @Override
    public void onRewardedVideoAdLoadFailed(String instanceId, IronSourceError error) {
        IronSourceInProgress = false;
        adReady = false;
        log("No ad, error: " + error.getErrorMessage());
        requestError();
    }

    @Override
    public void onRewardedVideoAdOpened(String instanceId) {
    }

    @Override
    public void onRewardedVideoAdClosed(String instanceId) {
        adReady = false;
        adDismissed();
        // Pays a reward that arrived before the close; if the reward comes after,
        // onRewardedVideoAdRewarded pays it at once.
        if (rewarded && needReward) {
            adRewarded();
        }
    }

    @Override
    public void onRewardedVideoAdShowFailed(String instanceId, IronSourceError error) {
        log("Error while displaying ad: " + error.getErrorMessage());
        adDismissed();
        adReady = false;
        disableAdapter();
    }

    @Override
    public void onRewardedVideoAdClicked(String instanceId) {
        reportClick();
    }

    @Override
    public void onRewardedVideoAdRewarded(String instanceId) {
        // Handles both orders of reward and close: after the close the reward is paid directly,
        // otherwise it waits in needReward for onRewardedVideoAdClosed.
        if (dismissed) {
            adRewarded();
        } else {
            needReward = true;
        }
    }
}
