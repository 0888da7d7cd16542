/*
 * Loads MoPub native ads for an ACNativeAdRequest and shares the SDK's initialized and sdkReady
 * flags with MWMoPubAdapter. getNative accepts one outstanding request, stores it in adRequest and
 * builds a MoPubNative on the UI thread. onNativeLoad or onNativeFail then fills or fails that
 * request and clears adRequest, so another request can start. Both callbacks restore the default
 * uncaught exception handler captured in adapterInit if it has changed. The request, isAdReady and
 * display methods are not used for native ads and return false.
 */
package com.cyreno.advertising;

import android.os.Build;
import android.os.Looper;

import com.mopub.common.ExternalViewabilitySessionManager;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;

import java.util.EnumSet;
import java.util.HashMap;

import org.json.JSONObject;

public class MWMoPubNativeAdapter extends MWAdNetAdapter implements MoPubNative.MoPubNativeNetworkListener {

	private MWMoPubAdInfo info;
	private ACNativeAdRequest adRequest;
	/**
	 * Captured at init so the native callbacks can restore it if it has been replaced.
	 */
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;

	public void adapterInit(JSONObject obj) {
		netName = "MoPub";
		defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Only logs; an id that is not exactly 32 characters still proceeds.
		if (netID.length() != 32) 
			controller.logConfigError("netid may be the wrong length source: " + sourceName);
		if (Build.VERSION.SDK_INT < 19)
			unusable = true;
	}

	@Override
	public String getSDKVersion() {
		try {
			Class c = Class.forName("com.mopub.common.MoPub");
			return (String)c.getField("SDK_VERSION").get(c);
		} catch (Throwable e) {}
		return "Unknown";	
	}

	public void revokeConsent() {
		PersonalInfoManager personalInformationManager = MoPub.getPersonalInformationManager();
		if (!controller.subjectToGDPR)
			personalInformationManager.forceGdprApplies();
		personalInformationManager.revokeConsent();
	}

	public boolean startNet() {
		// Uses MWMoPubAdapter's static flags, so the SDK is initialized only once across both
		// adapters.
		if (MWMoPubAdapter.initialized) // only call first time
			return true;
		MWMoPubAdapter.initialized = true;
		SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(netID).build();
		MoPub.initializeSdk(activity, sdkConfiguration, initSdkListener());
        MoPub.setLocationAwareness(MoPub.LocationAwareness.DISABLED);
		return true;
	}

	private SdkInitializationListener initSdkListener() {
		return new SdkInitializationListener() {
			@Override
			public void onInitializationFinished() {
				log("MoPub sdk Initialized");
				try {
					PersonalInfoManager personalInformationManager = MoPub.getPersonalInformationManager();
					if (controller.subjectToGDPR) {
						if (controller.consentObtained)
							personalInformationManager.grantConsent();					
					} else {
						String privacyStr = controller.getCCPAPrivacyString();
						if (privacyStr != null && (privacyStr.length() == 4) && privacyStr.charAt(2) == 'Y') {
							personalInformationManager.forceGdprApplies();
							personalInformationManager.revokeConsent();
						}
					}

					if (!controller.MoPubMOAT) 
						MoPub.disableViewability(ExternalViewabilitySessionManager.ViewabilityVendor.MOAT);
					if (!controller.MoPubAVID)
						MoPub.disableViewability(ExternalViewabilitySessionManager.ViewabilityVendor.AVID);
					// Sets the flag shared with MWMoPubAdapter, unblocking requests in both
					// adapters.
					MWMoPubAdapter.sdkReady = true;
				} catch (Throwable t) {
					controller.logCriticalError("MoPub post initilization failed ", t);
				}
			}
		};
	}

	public void addInfoToEvent(HashMap<String, Object> hashMap) {
		// Nothing is added while info is null; fullAdType takes precedence over adType.
		if (info == null) return;
		if (info.adDomain != null)
			hashMap.put("advertiser", info.adDomain);
		if (info.bidderName != null)
			hashMap.put("bidder", info.bidderName);
		if (info.bidPrice != null)
			hashMap.put("bid", info.bidPrice);
		if (info.chargePrice != null)
			hashMap.put("price", info.chargePrice);
		if (info.fullAdType != null)
			hashMap.put("adtype", info.fullAdType);
		else if (info.adType != null)
			hashMap.put("adtype", info.adType);
		if (info.networkType != null)
			hashMap.put("networktype", info.networkType);
	}


	private void getNativeOnUIThread() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					finishGetNative();
				} catch (Throwable t) {
					controller.logCriticalError("Exception getnativeOnUIThread", t);
				}
			}
		});
	}

	private void finishGetNative() {
		// The MoPubNative uses the request's own activity and the view binder created in
		// getNative.
		MoPubNative moPubNative = new MoPubNative(adRequest.activity, netID, this);
		moPubNative.registerAdRenderer(new MoPubStaticNativeAdRenderer(adRequest.vbMoPub));

		EnumSet assets;
		// A mainImageId of 0 means no main image slot, so MAIN_IMAGE is left out of the desired
		// assets.
		if (adRequest.mainImageId == 0)
			assets = EnumSet.of(RequestParameters.NativeAdAsset.TITLE, RequestParameters.NativeAdAsset.TEXT,
					RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT, RequestParameters.NativeAdAsset.ICON_IMAGE);
		else
			assets = EnumSet.of(RequestParameters.NativeAdAsset.TITLE, RequestParameters.NativeAdAsset.TEXT,
					RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT, RequestParameters.NativeAdAsset.MAIN_IMAGE,
					RequestParameters.NativeAdAsset.ICON_IMAGE);
		RequestParameters params = new RequestParameters.Builder().keywords(keywords).desiredAssets(assets).build();
		requestStartTime = System.currentTimeMillis();	
		moPubNative.makeRequest(params);
	}

	public boolean supportsNative() {
		return true;
	}

	public boolean getNative(ACNativeAdRequest req) {
		if (!MWMoPubAdapter.sdkReady) {
			log("MoPub sdk not ready");
			if (req != null)
				req.error = true;
			return false;
		}
		// A second request made while one is pending is marked as an error and rejected.
		if (this.adRequest != null) {
			log("only 1 native ad request can be outstanding at a time");
			req.error = true;
			return false;
		}
		info = null;
		// The request is linked to this adapter and its ready and error flags are reset before it
		// becomes the pending request.
		req.nativeAdapter = this;
		req.createViewBinderMoPub();
		req.ready = false;
		req.error = false;
		this.adRequest = req;
		// Returns true in both paths; an exception in the posted run is only logged and leaves
		// adRequest set.
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
			finishGetNative();
		else
			getNativeOnUIThread();
		return true;
	}

	public void nativeDisplayFinished(ACNativeAdRequest req) {
		dismissTime = System.currentTimeMillis();
		// The click state is copied from the request before the display event is reported.
		clicked = req.clicked;
		controller.adDisplayEvent(this);
	}

	private String getNetworkName(NativeAd nativeAd) {
		String network = "MoPub";
		try {
			// The network is inferred from the simple class name of the base ad, then of the
			// renderer; the first match wins, and any exception or no match gives "MoPub".
			String adClass = nativeAd.getBaseNativeAd().getClass().getSimpleName().toLowerCase();
			if (adClass.indexOf("facebook") >= 0)
				return "Facebook";
			if (adClass.indexOf("millennial") >= 0)
				return "Millennial Media";
			if (adClass.indexOf("flurry") >= 0)
				return "Flurry";

			String renderClass = nativeAd.getMoPubAdRenderer().getClass().getSimpleName().toLowerCase();
			if (renderClass.indexOf("facebook") >= 0)
				return "Facebook";
			if (renderClass.indexOf("millennial") >= 0)
				return "Millennial Media";
			if (renderClass.indexOf("flurry") >= 0)
				return "Flurry";
		} catch (Throwable t) {}
		return network;
	}


	public void onNativeLoad(NativeAd nativeAdMoPub) {
		try {
			responseTime = System.currentTimeMillis() - requestStartTime;
			String network = getNetworkName(nativeAdMoPub);
			log("onNativeLoad network=" + network);
			// Puts back the handler captured in adapterInit if a different default handler is now
			// installed.
			if (defaultExceptionHandler != null && (defaultExceptionHandler != Thread.getDefaultUncaughtExceptionHandler())) {
				log("restoring default exception handler");
				Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);    				
			}
			// The request's display flags are reset and nativeAdMWX is cleared, so only the MoPub
			// ad is attached; the request also becomes the ad's event listener.
			if (adRequest != null) {
				adRequest.shown = false;
				adRequest.clicked = false;
				adRequest.finished = false;
				adRequest.adNetwork = network;
				adRequest.ready = true;
				adRequest.nativeAdMWX = null;

				adRequest.nativeAdMoPub = nativeAdMoPub;
				nativeAdMoPub.setMoPubNativeEventListener(adRequest);

				adRequest.nativeAdReady();

				if (controller.unity)
					UnityAdControl.instance.loadNativeImages();
			} 
			// Cleared in every case so getNative accepts the next request.
			adRequest = null;
		} catch (Throwable t) {
			controller.logCriticalError("Exception in onNativeLoad", t);
		}
	}

	public void onNativeFail(NativeErrorCode errorCode) {
		try {
			responseTime = System.currentTimeMillis() - requestStartTime;
			log("onNativeFail: " + errorCode.toString());
			if (defaultExceptionHandler != null && (defaultExceptionHandler != Thread.getDefaultUncaughtExceptionHandler())) {
				log("restoring default exception handler");
				Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);    				
			}
			if (adRequest != null) {
				// An active tier handles the failure; without one, the request is marked as an
				// error directly.
				if (activeTier != null)
					activeTier.nativeFail(adRequest);
				else {
					adRequest.error = true;
					adRequest.nativeAdError();
				}
			} 
			adRequest = null;
			// Each failure uses up one attempt outside test mode; with attempts 2, the second
			// failure reaches 0, which disables the adapter.
			if (!testMode && --attempts < 1)
				enabled = false;
			if (!testMode && attempts < 1)
				disableAdapter();
		} catch (Throwable t) {
			controller.logCriticalError("Exception in onNativeFail", t);
		}
	}

	public boolean request() {
		return false; // not used for native
	}
	public boolean isAdReady() {
		return false; // not used for native
	}
	public boolean display() {
		return false; // not used for native
	}

}
