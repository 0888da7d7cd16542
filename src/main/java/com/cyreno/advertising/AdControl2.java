package com.cyreno.advertising;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;

import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.RequestData;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.util.List;

/**
 * Thin wrapper over MWAdNetController. The no-argument constructor leaves controller null, and
 * only revokeConsent, getGender, getAgeRange and getNative check for that. Every other instance
 * method needs the five-argument constructor first.
 */
public class AdControl2 {

    public static final String VERSION = "3.0.0";
    private MWAdNetController controller;

    static public int BuildType;

    static public void setBuildType(int type) {
        BuildType = type;
    }

    static public String getMWXGlobalID() {
        // The shared context is filled from the Unity activity only when none is set yet, so an
        // existing context is never replaced.
        if (MWXSettings.context == null && UnityAdControl.activity != null) {
            MWXSettings.context = UnityAdControl.activity;
        }

        return RequestData.getProdMWXID();
    }

    public AdControl2() {
    }

    public AdControl2(MWActivity activity, String gameID, AdTestListener2 listener, boolean consentObtained, boolean subjectToGDPR) {
        Log.i("AdControl2", "Version=" + VERSION);
        controller = new MWAdNetController(activity, gameID, listener, consentObtained, subjectToGDPR);
        // Copied so the controller reports this wrapper's version.
        controller.version = VERSION;
    }

    public void revokeConsent() {
        if (controller != null) {
            controller.revokeConsent();
        }
    }

    /**
     * Null is stored as an empty string, so this setter never leaves CyrenoID null.
     */
    static public void setCyreNoID(String id) {
        if (id == null) {
            MWAdNetController.CyrenoID = "";
        }
        else {
            MWAdNetController.CyrenoID = id;
        }
    }

    /**
     * One-way switch. Nothing in this class sets it back to false.
     */
    static public void setAndroidGo() {
        MWAdNetController.AndroidGo = true;
    }

    /**
     * Sets the flag on both the controller and MWXContextualParamsUtil so the two agree.
     */
    protected void setUnity(boolean isUnity, String unityVersion) {
        controller.unity = isUnity;
        controller.unityVersion = unityVersion;
        MWXContextualParamsUtil.setIsUnity(isUnity);
    }

    public AdParams2 getAdParams() {
        return controller.getAdParams();
    }

    public MWAdNetController getController() {
        return controller;
    }

    /**
     * Although this is an instance method, the flag is static and affects every controller.
     */
    public void setLogging(boolean logging) {
        MWAdNetController.logging = logging;
    }

    public void setAudioManager(AudioManager man) {
        controller.audio = man;
    }

    public String getCachedAdInfo() {
        return controller.getCachedAdInfo();
    }

    public boolean onBackPressed() {
        return controller.onBackPressed();
    }

    public String getGender() {
        if (controller == null) {
            return null;
        }

        return controller.mwGender;
    }

    public String getAgeRange() {
        if (controller == null) {
            return null;
        }

        return controller.mwAgeRange;
    }

    public void allowDemographicAds() {
        controller.allowDemographicAds();
    }

    /**
     * Before any ad is shown, a positive rapidAdDelay takes precedence. With rapidAdDelay 500 and
     * adDelayTime 3000, the delay is 500 until adsShown is above 0, then 3000. If rapidAdDelay is
     * 0, it is always 3000.
     */
    public int getDisplayTaskDelayTime() {

        if (controller.adsShown == 0 && controller.rapidAdDelay > 0) {
            return controller.rapidAdDelay;
        }

        return controller.adDelayTime;
    }

    public long getMinTime() {
        return controller.getMinAdTime();
    }

    public boolean getAdWasDisplayed() {
        return controller.adWasDisplayed;
    }

    public boolean isAdDisplaying() {
        return controller.isAdDisplaying();
    }

    // Wrapper methods for MWAdNetController
    public String getSDKVersionFromSource(String className) {
        return controller.getSDKVersionFromSource(className);
    }

    public long getLastAdTime() {
        return controller.lastAdTime;
    }

    public String getLastAdNets() {
        return controller.getLastAdNets();
    }

    public String getAdvertisingID() {
        return controller.deviceAdvertisingID;
    }

    public boolean isTimeForAd() {
        return controller.isTimeForAd();
    }

    /**
     * The placement is written before display. The no-argument overload passes null, which clears
     * the placement from an earlier call.
     */
    public boolean displayAd(String placement) {
        controller.placement = placement;
        return controller.displayAd(true);
    }

    public boolean displayAd() {
        return displayAd(null);
    }

    /**
     * As with displayAd, a null placement overwrites the previous one before the delayed display.
     */
    public boolean displayAdTime(int mSecDelay, String placement) {
        controller.placement = placement;
        return controller.displayAdTime(mSecDelay);
    }

    public boolean displayAdTime(int mSecDelay) {
        return displayAdTime(mSecDelay, null);
    }

    public String getLastDisplayAdNetworkName() {
        return controller.getLastDisplayAdNetworkName();
    }

    /**
     * Placement is set here but not in displayRewardedAdWithTierName, which keeps whatever
     * placement the last call stored.
     */
    public boolean displayRewardedAd(String placement) {
        controller.placement = placement;
        return controller.displayRewardedAd();
    }

    public boolean displayRewardedAdWithTierName(String tierName) {
        return controller.displayRewardedAd(tierName);
    }

    public List<String> getRewardedTierNames() {
        return controller.getRewardedTierNames();
    }

    public boolean displayRewardedAd() {
        return displayRewardedAd(null);
    }

    public String getLastRewardedAdNetworkName() {
        return controller.getLastRewardedAdNetworkName();
    }

    public String getLastRewardedAdSourceName() {
        return controller.getLastRewardedAdSourceName();
    }

    public boolean getLastRewardedAdClicked() {
        return controller.getLastRewardedAdClicked();
    }

    public boolean isRewardedAdAvailable() {
        return controller.isRewardedAdAvailable();
    }

    public boolean isRewardedAdAvailable(String tierName) {
        return controller.isRewardedAdAvailable(tierName);
    }

    public void activateRewardedAd() {
        controller.activateReward();
    }

    public void activateRewardedAd(String tierName) {
        controller.activateReward(tierName);
    }

    public View getBanner(Activity activity) {
        return controller.getBanner(activity);
    }

    public void clearBanner() {
        this.controller.clearBanner();
    }

    public boolean getNative(Activity activity, ACNativeAdRequest adRequest) {
        if (controller == null) {
            return false;
        }
        else {
            return controller.getNative(activity, adRequest);
        }
    }

    public String getBackupInternalURL() {
        return controller.backupInternalURL;
    }

    public String getCurrentInternalURL() {
        return controller.currentInternalURL;
    }

    public String getCurrentInternalKochavaURL() {
        return controller.currentInternalKochavaURL;
    }

    public boolean getInternalAdShowing() {
        return controller.internalAdShowing;
    }

    public void setInternalAdShowing(boolean value) {
        controller.internalAdShowing = value;
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        MWAdNetController nc = this.controller;
    }

    public void internalAdDismiss() {
        controller.internalAdDismiss();
    }

    public void optOutCCPA() {
        controller.optOutCCPASaleOfData();
    }

    public void optInCCPA() {
        controller.optInCCPASaleOfData();
    }

    public void setBannerRefreshTime(int mSeconds) {
        controller.setBannerRefreshTime(mSeconds);
    }

    public int getTotalAdsDisplayed() {
        return getTotalAdsDisplayed(null);
    }

    public int getTotalAdsDisplayed(MWAdNetController.AdTypes adType) {
        return controller.getTotalAdsDisplayed(adType);
    }

    public double getTotalAdsRevenue() {
        return getTotalAdsRevenue(null);
    }

    public double getTotalAdsRevenue(MWAdNetController.AdTypes adType) {
        return controller.getTotalAdsRevenue(adType);
    }

}
