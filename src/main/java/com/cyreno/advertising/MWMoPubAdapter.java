/*
 * Adapts the MoPub SDK to the MWAdNetAdapter contract for interstitial, rewarded video and banner
 * ads. startNet initializes the SDK once per process through the static initialized flag. The init
 * listener applies consent and viewability settings, then sets the static sdkReady flag, which
 * request and getBanner check before loading. request moves to the UI thread and calls
 * realRequest, which loads either a rewarded video or a reused MoPubInterstitial; the SDK listener
 * callbacks then report success, failure, clicks, dismissal and rewards to the base class. Banners
 * load into bannerView, are handed to displayView by getBannerView, and are destroyed by
 * clearBanner.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.common.ExternalViewabilitySessionManager;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class MWMoPubAdapter extends MWAdNetAdapter implements MoPubInterstitial.InterstitialAdListener,
MoPubRewardedVideoListener, MoPubView.BannerAdListener {
	/**
	 * Static and also read and written by MWMoPubNativeAdapter, so whichever adapter starts first
	 * performs the single SDK initialization.
	 */
	protected static boolean initialized;
	/**
	 * Set only at the end of the init listener; until then realRequest and getBanner return false
	 * without loading.
	 */
	protected static boolean sdkReady;
	/**
	 * Reward completion and close can arrive in either order; needReward and rewardDismissed let
	 * adRewarded fire only after adDismissed.
	 */
	private boolean needReward;
	private boolean rewardDismissed;
	private MoPubInterstitial ad;
	/**
	 * Revenue from MoPub.getAdRevenue scaled by 1000; null when the SDK reported none, in which
	 * case the base class price is used.
	 */
	private Double mopubPrice;
	private int bannerErrors;
	/**
	 * bannerView holds a banner being loaded; displayView holds the one handed out by
	 * getBannerView until clearBanner destroys it.
	 */
	private MoPubView bannerView;
	private MoPubView displayView;
	private MWMoPubAdInfo info;

	public void adapterInit(JSONObject obj) {
		netName = "MoPub";
		bannerErrors = 0;
		// The length check only logs; initialization continues.
		if (netID.length() < 32)
			controller.logConfigError("netid may be the wrong length source: " + sourceName);
		// Below API 19 the adapter is marked unusable and checkUnity is skipped.
		if (Build.VERSION.SDK_INT < 19) {
			unusable = true;
			return;
		}
		checkUnity();
	}

	@Override
	public String getSDKVersion() {
		try {
			// Read by reflection at runtime; any failure, including a missing class or field,
			// yields "Unknown".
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
		// Also returns true for any later instance, which skips SDK setup and the rewarded
		// listener registration below.
		if (initialized) // only call first time
			return true;
		initialized = true;
		SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(netID).build();
		MoPub.initializeSdk(activity, sdkConfiguration, initSdkListener());
        MoPub.setLocationAwareness(MoPub.LocationAwareness.DISABLED);
		if (rewarded)
			MoPubRewardedVideos.setRewardedVideoListener(this);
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
						// A four-character US Privacy string with 'Y' as its third character
						// (opt-out of sale, e.g. "1YYN") is handled like a GDPR refusal.
						if (privacyStr != null && (privacyStr.length() == 4) && privacyStr.charAt(2) == 'Y') {
							personalInformationManager.forceGdprApplies();
							personalInformationManager.revokeConsent();
						}
					}

					if (!controller.MoPubMOAT) 
						MoPub.disableViewability(ExternalViewabilitySessionManager.ViewabilityVendor.MOAT);
					if (!controller.MoPubAVID)
						MoPub.disableViewability(ExternalViewabilitySessionManager.ViewabilityVendor.AVID);
					// Set last, so an exception in the consent or viewability steps leaves
					// sdkReady false and every later request is refused.
					sdkReady = true;	
				} catch (Throwable t) {
					controller.logCriticalError("MoPub post initilization failed ", t);
				}
			}
		};
	}

	public double getAdPrice() {
		// Reports 0 while nothing is loaded, so a stale mopubPrice is never quoted.
		if (!isAdReady()) return 0.0;
		if (mopubPrice == null) return super.getAdPrice();
		return mopubPrice;
	}

	private boolean realRequest() {
		if (!sdkReady) {
			log("MoPub sdk not ready");
			return false;
		}

		info = null;
		adID = null;
		// The rewarded listener is re-registered before each load, so this instance receives the
		// callbacks.
		if (rewarded) {
			MoPubRewardedVideos.setRewardedVideoListener(this);
			MoPubRewardedVideos.loadRewardedVideo(netID);
			return true;
		}
		// The interstitial is created once and reused for later requests; its listener is attached
		// only at creation.
		if (ad == null) {
			ad = new MoPubInterstitial(activity, netID);
			ad.setInterstitialAdListener(this);
		}
		if (keywords != null)
			ad.setKeywords(keywords);
		// An interstitial that is already loaded reports success immediately instead of loading
		// again.
		if (ad.isReady()) {
			requestSuccess();
			return true;
		}
		// Cleared before loading so the previous ad's price is not reported if the new load yields
		// no revenue.
		mopubPrice = null;
		ad.load();
		return true;	
	}

	public boolean request() { // run the request on the UI thread
		// On the main thread the real result is returned; otherwise the work is posted and true is
		// returned at once, and any exception in the posted run reports an error and disables the
		// adapter.
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
			return realRequest();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					realRequest();
				} catch (Throwable t) {
					controller.logCriticalError("* exception in request for " + netName, t);
					requestError();
					disableAdapter();
				}
			}
		});
		return true;
	}

	public boolean isAdReady() {
		try {
			if (rewarded)
				return MoPubRewardedVideos.hasRewardedVideo(netID);
			if (ad == null)
				return false;
			return ad.isReady();
		} catch (Throwable t) {}
		return false;
	}

	public boolean display() {
		if (!isAdReady()) return false;
		controller.setNoStartStop();
		if (rewarded) {
			// Both reward flags are reset before each show, so state from an earlier video cannot
			// grant a reward.
			rewardDismissed = false;
			needReward = false;
			MoPubRewardedVideos.showRewardedVideo(netID);
			return true;
		} else {
			silenceDSP();
			if (ad.show())
				return true;
		}
		return false;
	}

	private void silenceDSP() {
		// Passes the lowercased bidder name when info has one, otherwise null.
		if (info != null && info.bidderName != null)
			controller.silenceForDSP(netName, info.bidderName.toLowerCase());
		else
			controller.silenceForDSP(netName, null);
	}

	public String getAdResponseInfo() {
		if (mopubPrice != null)
			return "price=" + mopubPrice.toString();
		return null;
	}

	public void addInfoToEvent(HashMap<String, Object> hashMap) {
		if (mopubPrice != null)
			hashMap.put("price", mopubPrice.toString());
	}

	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
		log("onInterstitialLoaded");
		Double price = MoPub.getAdRevenue();
		if (price != null) {
			try {
				// BigDecimal shifts the decimal point three places; for example, revenue 0.0025
				// becomes 2.5. If that throws, a plain multiplication by 1000 is used.
				mopubPrice = new BigDecimal(price.doubleValue()).movePointRight(3).doubleValue();
			} catch (Throwable t){ // just in case
				mopubPrice = price.doubleValue() * 1000;
			}
		} else {
			mopubPrice = null;
		}
		requestSuccess();
	}

	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
		log("onInterstitialFailed");
		// EXPIRED is handled as an expiry, not a load error: it clears requestInProgress and calls
		// adExpired only if an interstitial exists.
		if (errorCode == MoPubErrorCode.EXPIRED) {
			if (requestInProgress) {
				log("expired with request in progress");
				requestInProgress = false;
			}
			if (ad != null)
				adExpired();
		} else {
			requestErrorMsg = errorCode.toString();
			requestError();
		}
	}

	public void onInterstitialShown(MoPubInterstitial interstitial) {
	}

	public void onInterstitialClicked(MoPubInterstitial interstitial) {
		reportClick();
	}

	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		adDismissed();
	}

	public void onRewardedVideoLoadSuccess(String netID) {
		requestSuccess();
	}

	public void onRewardedVideoLoadFailure(String netID, MoPubErrorCode errorCode) {
		requestErrorMsg = errorCode.toString();
		requestError();
	}

	public void onRewardedVideoStarted(String netID) {
	}

	public void onRewardedVideoPlaybackError(String netID, MoPubErrorCode errorCode) {
	}

	public void onRewardedVideoClosed(String netID) {
		// adDismissed always runs before adRewarded; if completion came first, the deferred reward
		// is granted here.
		rewardDismissed = true;
		adDismissed();
		if (needReward)
			adRewarded();
	}

	public void onRewardedVideoCompleted(Set<String> netIDs, MoPubReward reward) {
		// If the video is still open, the reward is deferred to onRewardedVideoClosed; if it was
		// already closed, it is granted now.
		if (rewarded) {
			if (rewardDismissed)
				adRewarded();
			else
				needReward = true;
		}
	}

	public void onRewardedVideoClicked(String netID) {
		reportClick();
	}

	public View getBannerView() {
		// Hands over the loaded banner and clears bannerView, so the next getBanner builds a new
		// view instead of reusing this one.
		displayTime = System.currentTimeMillis();
		displayView = bannerView;
		bannerView = null;
		return displayView;
	}

	public double getBannerPrice() {
		if (mopubPrice != null)
			return mopubPrice;
		return super.getBannerPrice();
	}

	public boolean getBanner(Activity activity) {
		try {
			log("getBanner");
			if (!sdkReady) {
				log("MoPub sdk not ready");
				return false;
			}
			try {
				// A call off the main thread is only logged; loading continues.
				if (Looper.getMainLooper().getThread() != Thread.currentThread()) 
					controller.logCriticalError("getBanner should be called on main thread", null);
			} catch (Throwable t) {}

			mopubPrice = null;

			controller.requestAmazonBid();
			bannerView = new MoPubView(activity);
			bannerView.setAdUnitId(netID);
			// Autorefresh is off, so each banner load happens only through getBanner.
			bannerView.setAutorefreshEnabled(false);
			if (MWAdNetController.tablet)
				bannerView.setAdSize(MoPubView.MoPubAdSize.HEIGHT_90);
			else
				bannerView.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50);
			bannerView.setBannerAdListener(this);

			String amazonKeywords = controller.getAmazonKeywords(priceFloor);
			// Amazon keywords come first, comma-joined with the configured keywords; for example,
			// "a" and "b" give "a,b".
			if (keywords != null) {
				if (amazonKeywords != null)
					bannerView.setKeywords(amazonKeywords + "," + keywords);
				else
					bannerView.setKeywords(keywords);
			} else {
				bannerView.setKeywords(amazonKeywords);
			}
			requestStartTime = System.currentTimeMillis();	
			bannerView.loadAd();
			return true;    		
		} catch (Throwable t) { 
			t.printStackTrace();
		}
		return false;
	}

	public void clearBanner() {
		try {
			log("clearBanner");
			// Only a banner handed out by getBannerView is cleaned up: removed from its parent,
			// detached, destroyed, and then reported with its dismiss time.
			if (displayView != null) {
				ViewGroup parent = (ViewGroup)displayView.getParent();
				if (parent != null)
					parent.removeView(displayView);
				displayView.setBannerAdListener(null);
				displayView.destroy();
				displayView = null;
				dismissTime = System.currentTimeMillis();
				controller.adDisplayEvent(this);
			}    						
		} catch (Throwable t) {
			t.printStackTrace();
			// The reference is dropped even when cleanup fails, so the same view is not processed
			// again.
			displayView = null;
		}
	}


	public boolean supportsBanners() {
		return true;
	}

	public void onBannerLoaded(MoPubView view) {
		try {
			log("onBannerLoaded");
			responseTime = System.currentTimeMillis() - requestStartTime;
			Double price = MoPub.getAdRevenue();
			// Unlike the interstitial path, banner revenue is scaled by a plain multiplication by
			// 1000.
			if (price != null)
				mopubPrice = new Double(price.doubleValue() * 1000);
			else
				mopubPrice = null;
			if (activeTier != null)
				activeTier.bannerLoaded(this);
			controller.requestAmazonBid();
		} catch (Throwable t) {}
	}

	public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
		try {
			if (errorCode != null)
				log("onBannerFailed:" + errorCode.toString());
			else
				log("onBannerFailed");

			responseTime = System.currentTimeMillis() - requestStartTime;

			// bannerErrors is reset only in adapterInit; with attempts 3, the fourth failure
			// (count 4 > 3) disables the adapter.
			if (++bannerErrors > attempts) 
				disableAdapter();
			if (activeTier != null)
				activeTier.bannerLoadFailed(this);
		} catch (Throwable t) {}
	}

	public void onBannerClicked(MoPubView banner) {
		clicked = true;
		controller.setNoStartStop();
	}

	public void onBannerExpanded(MoPubView banner) {

	}

	public void onBannerCollapsed(MoPubView banner) {

	}

	/**
	 * Returns true because adRewarded is called from the rewarded video callbacks.
	 */
	public boolean doesNotifyOfReward() {
		return true;
	}
}
