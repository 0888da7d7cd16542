/*
 * Connects the Vungle SDK to the MWAdNetAdapter framework for interstitial and rewarded ads.
 * startNet calls Vungle.init only once across all instances. Its success callback applies GDPR or
 * CCPA consent, and an init error clears the started flag so that a later start tries again.
 * request reports success at once when an ad is ready, or calls loadAd and reports through
 * onAdLoad or onError. display builds an AdConfig, and the three-argument onAdEnd reports the
 * click, the dismissal and the reward.
 */
package com.cyreno.advertising;

import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.util.HashMap;

import org.json.JSONObject;

public class MWVungleAdapter extends MWAdNetAdapter implements PlayAdCallback, LoadAdCallback
{
	/**
	 * Static so init runs once for all instances; reset by the init onError so startNet can try
	 * again.
	 */
	private static boolean started = false;
	protected static boolean VungleAdapterActive = false;
	/**
	 * Success flag from the last onAdEnd, reported as ad_completed by addInfoToEvent.
	 */
	boolean completedView;
	boolean noSkip;
	boolean playing;

	@Override
	public void adapterInit(JSONObject json)
	{
		netName = "Vungle";

		// Only a null zoneID is rejected here.
		if (zoneID == null)
		{
			unusable = true;
        	controller.logConfigError("zoneid missing source=" + sourceName);
			return;
		}
		
    	// noskip=1 keeps the back button disabled at the start of interstitials, as it always is
    	// for rewarded ads.
    	if (getPositiveIntParam(json, "noskip", 0) == 1)
    		noSkip = true;
    	else
    		noSkip = false;
			
		checkUnity();
	}

	@Override
	public String getSDKVersion()
	{
		return "6.9.1";
	}

	@Override
	public void revokeConsent()
	{
		// GDPR users are opted out with consent message version "1.0.0"; everyone else gets a CCPA
		// opt-out.
		if  (controller.subjectToGDPR)
			Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
		else
			Vungle.updateCCPAStatus(Vungle.Consent.OPTED_OUT);
	}

	@Override
	public void addInfoToEvent(HashMap<String, Object> map)
	{
		if (completedView)
			map.put("ad_completed", "Y");
		else
			map.put("ad_completed", "N");
	}

    public boolean startNet()
    {
    	if (controller.vungleBidding)
    		return false;

    	VungleAdapterActive = true;
    	if (!started)
		{
			started = true;
			Vungle.init(netID, activity.getApplicationContext(), new InitCallback() {
				@Override
				public void onSuccess() {
					log("Vungle initialized");

					// Consent is applied only after init succeeds. For CCPA, the third character
					// of a four-character string decides: 'Y' opts out and 'N' opts in.
					if (controller.subjectToGDPR)
					{
						if (controller.consentObtained)
							Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
						else
							Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
					}
					else
					{
						String ccpaString = controller.getCCPAPrivacyString();
						if ((ccpaString != null) && (ccpaString.length() == 4))
						{
							if (ccpaString.charAt(2) == 'Y')
								Vungle.updateCCPAStatus(Vungle.Consent.OPTED_OUT);
							else if (ccpaString.charAt(2) == 'N')
								Vungle.updateCCPAStatus(Vungle.Consent.OPTED_IN);
						}
					}
				}
				@Override
				public void onAutoCacheAdAvailable(String s) {
					log("onAutoCacheAdAvailable");
				}
				@Override
				public void onError(com.vungle.warren.error.VungleException exception) {
					started = false;
				}
			});

    	}
    	
    	return true;
    }
	
    public boolean isAdReady()
	{
		try {
			return Vungle.canPlayAd(zoneID);
		}catch (Throwable e){
			return false;
		}
	}

	public boolean request()
	{
		if (!Vungle.isInitialized())
		{
			log("request: not yet initialized");
			// This does nothing while an init is still pending, because started stays true until
			// that init fails.
			startNet(); // starts the SDK again after a failed init
			return false;
		}
		
    	if (isAdReady())
    	{
	    	requestSuccess();
    		return true;
    	}

    	Vungle.loadAd(zoneID, this);
    	return true;
	}

	public boolean display()
	{
		if (!isAdReady())
			return false;

		AdConfig config = new AdConfig();
        if (rewarded)
        	config.setBackButtonImmediatelyEnabled(false);
        else if (noSkip)
            config.setBackButtonImmediatelyEnabled(false);
    	else
            config.setBackButtonImmediatelyEnabled(true);
        
        // Interstitials silence the DSP; rewarded ads are muted or unmuted according to
        // controller.sounds.
        if (!rewarded)
        	controller.silenceForDSP(netName, null);
       	else if (controller.sounds)
        	config.setMuted(false);
   		else
    		config.setMuted(true);
        
        controller.setNoStartStop();
        // Lets onError tell a failure during playback from a failure during loading.
        playing = true;
    	Vungle.playAd(zoneID, config, this);
    	return true;
	}
    
	@Override
	public void onError(String id, VungleException ex)
	{
		try
		{
			if (ex != null && ex.getMessage() != null)
				log("onError: " + ex.getMessage());
			// A load failure reports a request error, and a playback failure dismisses the ad.
			// Exception code 9 also disables the adapter.
			if (requestInProgress)
				requestError();
			if (playing) {
				playing = false;
				adDismissed();
			}
			if (ex instanceof VungleException) {
				if (ex.getExceptionCode() == 9)
					disableAdapter();
			}
		}
		catch (Exception e) {
		    //noop
        }
	}
	
	@Override
	public void onAdEnd(String placementReferenceId, boolean wasSuccess, boolean wasCallToActionClicked)
	{
		log("Old onAdEnd");
		playing = false;
		// The click is reported before the dismissal, and the reward only after it, for a rewarded
		// ad that finished successfully.
		if (wasCallToActionClicked)
			reportClick();
		completedView = wasSuccess;
		adDismissed();
		if (rewarded && completedView)
			adRewarded();
	}

	@Override
	public void onAdStart(String placementReferenceId) {

	}

	@Override
	public void onAdEnd(String placementReferenceId) {
		
	}

	@Override
	public void onAdClick(String placementReferenceId) {
		
	}

	@Override
	public void onAdRewarded(String placementReferenceId) {
		
	}

	@Override
	public void onAdLeftApplication(String placementReferenceId) {
		
	}

	@Override
	public boolean doesNotifyOfReward()
	{
		return true;
	}

	@Override
	public void onAdViewed(String placementReferenceId) {
		
	}

	@Override
	public void onAdLoad(String placementReferenceId) {
		log("onAdLoad");
		requestSuccess();
	}
}
