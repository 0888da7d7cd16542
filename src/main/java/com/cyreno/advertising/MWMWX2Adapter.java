/*
 * Connects the MWX2 ad server to the MWAdNetAdapter base so it can load and show interstitials,
 * rewarded ads and banners, and optionally attach third-party bid tokens to each request.
 * adapterInit reads the config and decides whether FAN and Unity tokens are sent. startNet starts
 * those SDKs and the MWX session. request and getBanner build the targeting attributes and start a
 * load, and the SDK callbacks record the parsed response and report success or failure to the base
 * class. When an interstitial response carries a FAN payload, a Facebook InterstitialAd is loaded
 * instead, and isAdReady and display switch to it while its events are mirrored back onto the MWX
 * interstitial. Static flags let the SDKs and session start once per process, whichever instance
 * runs first.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.cyreno.mwx2.MWXBanner;
import com.cyreno.mwx2.MWXBannerListener;
import com.cyreno.mwx2.MWXInterstitial;
import com.cyreno.mwx2.MWXInterstitialListener;
import com.cyreno.mwx2.MWXReward;
import com.cyreno.mwx2.MWXRewardable;
import com.cyreno.mwx2.MWXRewardableListener;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.Rewardable;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MWMWX2Adapter extends MWAdNetAdapter implements
		MWXBannerListener, MWXInterstitialListener, InterstitialAdListener, MWXRewardableListener, IUnityAdsInitializationListener {

	/**
	 * Set by the first startNet call after MWXSettings.startSession, and shared by all instances;
	 * request refuses to run until it is true.
	 */
	protected static boolean initialized = false;

	/**
	 * Parsed response of the last load, read back from MWAdTrackMoPub; request and getBanner clear
	 * it, and it feeds prices, getAdResponseInfo and event fields.
	 */
	private MWMoPubAdInfo info;
	private String appID;
	private String appSignature;
	/**
	 * Counts banner load failures across the adapter's life; once it passes attempts the adapter
	 * disables itself.
	 */
	private int bannerErrors;
	private String primaryHost;
	private MWXBanner bannerView;
	/**
	 * Banner currently handed to the caller; bannerView holds the next one being loaded until
	 * getBannerView moves it here.
	 */
	private MWXBanner displayView;
	private MWXInterstitial interstitial;
	private MWXRewardable rewardedAd;
	private InterstitialAd FANAd;
	/**
	 * True while the interstitial is being served through FANAd; isAdReady and display then use
	 * FANAd instead of the MWX objects.
	 */
	private boolean haveFANAd;
	/**
	 * 1 when FAN bid data should go into requests, 0 otherwise; set in adapterInit and cleared by
	 * the Disable param.
	 */
	private int sendFBToken;
	private String unityGameID;
	private String unityPlacement;
	private String vungleAppID;
	private String vunglePlacement;
	private int sendUnityToken;
	/**
	 * Unlike the started flags below, these are set only after the SDK reports a successful init;
	 * tokens are read only once they are true.
	 */
	private static boolean UnityInitialized = false;
	private static boolean VungleInitialized = false;
	private static boolean mwxVungleStarted = false;
	private static boolean mwxUnityStarted = false;
	private boolean sendVungleToken;
	private String currencyType;
	private String currencyAmount;

	@Override
	public void adapterInit(JSONObject params) {
		netName = "MWX2";
		try {
			// getString throws when the key is absent, so a missing primaryhost becomes null and
			// marks the adapter unusable.
			primaryHost = params.getString("primaryhost");
		} catch (Throwable t) {
			primaryHost = null;
		}
		if (primaryHost == null) {
			controller.logConfigError("Source=" + sourceName + ", primaryhost missing");
			unusable = true;
		}

		sendFBToken = 0;
		// If appid is missing the throw skips appsignature as well, so both stay null;
		// appsignature alone may be missing while appID keeps its value.
		try {
			appID = params.getString("appid");
			appSignature = params.getString("appsignature");
		} catch (Throwable t) {
		}
		// FAN bidding needs zoneID and appID together. For example, a zoneid without an appid
		// still sets sendFBToken to 1, but it logs an error and marks the adapter unusable.
		if (zoneID != null || appID != null) {
			sendFBToken = 1;
			if (zoneID == null) {
				controller.logConfigError("Source=" + sourceName + " zoneid must be configured if appid is configured");
				unusable = true;
			}
			if (appID == null) {
				controller.logConfigError("Source=" + sourceName + " appid must be configured if zoneid is configured");
				unusable = true;
			}

		}

		sendUnityToken = 0;
		try {
			unityGameID = params.getString("unitygameid");
			unityPlacement = params.getString("unityplacement");
		} catch (Throwable t) {
		}
		// Unity tokens are sent only when both the game ID and the placement were configured.
		if (unityGameID != null && unityPlacement != null)
			sendUnityToken = 1;

		sendVungleToken = false;
		
		// The Disable param is checked after the config, so it overrides whatever adapterInit
		// decided above.
		if (controller.isNetDisabled("Vungle")) {
			sendVungleToken = false;
			log("Vungle bidding disabled by Disable param");
		}
		
		if (controller.isNetDisabled("FAN")) {
			sendFBToken = 0;
			log("FAN bidding disabled by Disable param");
		}
		
		if (controller.isNetDisabled("Unity")) {
			sendUnityToken = 0;
			log("Unity bidding disabled by Disable param");
		}

		// The controller-wide bidding flags are raised only by a usable adapter.
		if (unusable == false) {
			if (sendUnityToken > 0)
				controller.unityBidding = true;
			if (sendVungleToken)
				controller.vungleBidding = true;
		}

	}

	@Override
	public boolean supportsBidder() {
		return true;
	}

	@Override
	public boolean supportsBanners() {
		return true;
	}

	@Override
	public String getSDKVersion() {
		return "7.0.2.3";
	}

	@Override
	public void revokeConsent() {
		// Only acts once startUnity has run in this process. It can only withdraw consent: GDPR
		// consent is set false for subjects, and privacy consent is set false when the third
		// character of the four-character US privacy string is 'Y'.
		if (!mwxUnityStarted)
			return;
		MetaData metaData = new MetaData(activity);
		if (controller.subjectToGDPR) {
			metaData.set("gdpr.consent", false);
			metaData.commit();
		}

		String privacyString = controller.getCCPAPrivacyString();
		if (privacyString != null && privacyString.length() == 4) {
			if (privacyString.charAt(2) == 'Y') {
				metaData.set("privacy.consent", false);
				metaData.commit();
			}
		}
	}

	private void startUnity() {
		if (mwxUnityStarted == false) {
			mwxUnityStarted = true;
			// Explicit GDPR consent wins. Otherwise, including a GDPR subject without consent, the
			// CCPA string decides: 'Y' sends false, 'N' sends true, and anything else leaves the
			// metadata unset.
			if (controller.subjectToGDPR && controller.consentObtained) {
				MetaData metaData = new MetaData(activity);
				metaData.set("gdpr.consent", true);
				metaData.commit();
			} else {
				String privacyString = controller.getCCPAPrivacyString();
				if (privacyString != null && privacyString.length() == 4) {
					MetaData metaData = new MetaData(activity);
					if (privacyString.charAt(2) == 'Y') {
						metaData.set("privacy.consent", false);
						metaData.commit();
					} else if (privacyString.charAt(2) == 'N') {
						metaData.set("privacy.consent", true);
						metaData.commit();
					}
				}
			}

			// disable test mode
			UnityAds.initialize(activity, unityGameID, false, true, this);
		}
	}

	@Override
	public void onInitializationComplete() {
		log("Unity ads init complete");
		// From here finishRequest may ask UnityAds for a bid token; requests made before this
		// callback go out without one.
		UnityInitialized = true;
	}

	@Override
	public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String s) {
		log("Unity ads initialization failed: "+s);
		// A failed init stops Unity tokens for this instance only; mwxUnityStarted stays true, so
		// init is not retried.
		sendUnityToken = 0;
	}

	private void startVungle() {
		if (mwxVungleStarted == false) {
			// Set before Vungle.init, so a second instance or a later call never starts a second
			// init, even while the first is still pending.
			mwxVungleStarted = true;
			Vungle.init(vungleAppID, activity.getApplicationContext(), new InitCallback() {

				@Override
				public void onSuccess() {
					log("Vungle initialized");
					VungleInitialized = true;
					// Consent is pushed only after a successful init. GDPR status takes priority,
					// and the CCPA flag is used only for non-GDPR users, with 'Y' opting out and
					// 'N' opting in.
					if (controller.subjectToGDPR) {
						if (controller.consentObtained)
							Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
						else
							Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
					} else {
						String privacyString = controller.getCCPAPrivacyString();
						if (privacyString != null && privacyString.length() == 4) {
							if (privacyString.charAt(2) == 'Y')
								Vungle.updateCCPAStatus(Vungle.Consent.OPTED_OUT);
							else if (privacyString.charAt(2) == 'N')
								Vungle.updateCCPAStatus(Vungle.Consent.OPTED_IN);
						}
					}
				}

				@Override
				public void onError(VungleException exception) {
					log("Vungle init failed: "+exception.getLocalizedMessage());
					// A failed init stops Vungle tokens for this instance; no retry happens
					// because mwxVungleStarted stays set.
					sendVungleToken = false;
				}

				@Override
				public void onAutoCacheAdAvailable(String placementId) {
					log("onAutoCacheAdAvailable");
				}
			});
		}
	}

	@Override
	public boolean startNet() {
		// The FB token is fetched once per controller and read later by finishRequest, so a
		// request made before it arrives carries no FAN fields.
		if (sendFBToken == 1) {
			if (unusable == false && controller.FBToken == null)
				controller.getFBToken();
		}

		if (sendUnityToken == 1)
			startUnity();

		if (sendVungleToken) {
			// The Vungle bidder and MWVungleAdapter cannot both run; the bidder gives way and logs
			// a config error.
			if (MWVungleAdapter.VungleAdapterActive) {
				sendVungleToken = false;
				controller.logConfigError("Source=" + sourceName + " Vungle bidder cannot be used when Vungle adapter is active");
			} else {
				startVungle();
			}
		}

		// The SDK starts above run on every call, each behind its own guard, but the MWX session
		// starts only once.
		if (initialized == true)
			return true;

		MWXSettings.startSession(activity, primaryHost);

		initialized = true;
		return true;
	}

	@Override
	public void addInfoToEvent(HashMap<String, Object> map) {
		// fullAdType is preferred over adType for the "adtype" field; absent values are left out
		// rather than stored as null.
		MWMoPubAdInfo i = info;
		if (i == null) {
			return;
		}
		if (i.adDomain != null) {
			map.put("advertiser", info.adDomain);
		}
		if (i.bidderName != null) {
			map.put("bidder", info.bidderName);
		}
		if (i.bidPrice != null) {
			map.put("bid", info.bidPrice);
		}
		if (i.chargePrice != null) {
			map.put("price", info.chargePrice);
		}
		if (i.fullAdType != null) {
			map.put("adtype", info.fullAdType);
		} else if (i.adType != null) {
			map.put("adtype", info.adType);
		}
		if (info.networkType != null) {
			map.put("networktype", info.networkType);
		}
	}

	@Override
	public String getAdResponseInfo() {
		MWMoPubAdInfo i = info;
		if (i == null) {
			return null;
		}
		return i.toString();
	}

	@Override
	public double getAdPrice() {
		// Checks run in order. Without info or a charge price the base price is used; with a price
		// but no ready ad it returns 0; otherwise the string is parsed, so "1.25" gives 1.25, and
		// unparsable text falls back to the base price.
		MWMoPubAdInfo i = info;
		if (i == null) {
			return super.getAdPrice();
		} else if (i.chargePrice == null) {
			return super.getAdPrice();
		} else if (!isAdReady()) {
			return 0f;
		}
		try {
			return Double.parseDouble(info.chargePrice);
		} catch (Throwable t) {
			return super.getAdPrice();
		}
	}

	private void finishRequest() {
		HashMap<String, String> attr = new HashMap<String, String>();
		// Numbers the slot this ad would fill: with 3 ads already shown it sends "4".
		attr.put("mwadslot", String.valueOf(controller.getAdsShown() + 1));
		if (controller.subjectToGDPR)
			attr.put("gdpr", "1");
		else
			attr.put("gdpr", "0");
		if (controller.consentObtained)
			attr.put("consent", "1");
		else
			attr.put("consent", "0");
		long totSt = controller.getTotalDiskSpace();
		long availSt = controller.getAvailableDiskSpace();
		// Storage figures are sent only when both are positive, so a failed size lookup sends
		// neither.
		if (totSt > 0 && availSt > 0) {
			attr.put("totstorage", String.valueOf(totSt));
			attr.put("availstorage", String.valueOf(availSt));
		}
		// FAN fields are added only once the token fetched in startNet has arrived; fbbusinessid
		// is optional.
		if (sendFBToken > 0 && controller.FBToken != null) {
			attr.put("fbtoken", controller.FBToken);
			attr.put("fbappid", appID);
			if (appSignature != null)
				attr.put("fbbusinessid", appSignature);
			attr.put("fbplacement", zoneID);
		}
		String privacyString = controller.getCCPAPrivacyString();
		if (privacyString != null && privacyString.length() == 4)
			attr.put("us_privacy", privacyString);
		// consentDate is held in milliseconds and sent as whole seconds, so 1500 ms becomes "1".
		attr.put("consentdate", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(controller.consentDate)));

		// The rewarded path sets up an MWXRewardable with the same attributes, tokens and host,
		// and returns before the interstitial path.
		if (rewarded == true) {
			rewardedAd = MWXRewardable.getRewardable(activity, netID, attr);
			((Rewardable) rewardedAd).setParameters(attr); // the SDK keeps one instance per unit with its first keywords

			rewardedAd.unityActivity = activity;
			rewardedAd.setListener(this);

			rewardedAd.setHostname("https://" + primaryHost + "/ads/adserver/m/ad");

			if (sendUnityToken == 1 && UnityInitialized) {
				String unityToken = UnityAds.getToken();
				if (unityToken != null) {
					rewardedAd.setUnityToken(unityToken);
					rewardedAd.setUnityAppID(unityGameID);
					rewardedAd.setUnityPlacement(unityPlacement);
				}
			}

			if (sendVungleToken && VungleInitialized) {
				String vungleToken = Vungle.getAvailableBidTokens(activity, 5000);
				if (vungleToken != null) {
					rewardedAd.setVungleToken(vungleToken);
					rewardedAd.setVungleAppID(vungleAppID);
					rewardedAd.setVunglePlacement(vunglePlacement);
				}
			}

			// Called on the main thread it loads directly; from any other thread it hands the load
			// to the activity.
			if (Looper.getMainLooper().getThread() == Thread.currentThread())
				rewardedAd.loadAd();
			else
				rewardedAd.loadAdFromActivity(activity);
			return;
		}

		interstitial = MWXInterstitial.getInterstitial(activity, netID, attr);
		((com.cyreno.mwx2.internal.Interstitial) interstitial).setParameters(attr); // the SDK keeps one instance per unit with its first keywords

		interstitial.unityActivity = activity;
		interstitial.setListener(this);

		interstitial.setHostname("https://" + primaryHost + "/ads/adserver/m/ad");

		if (sendUnityToken == 1 && UnityInitialized) {
			String unityToken = UnityAds.getToken();
			if (unityToken != null) {
				interstitial.setUnityToken(unityToken);
				interstitial.setUnityAppID(unityGameID);
				interstitial.setUnityPlacement(unityPlacement);
			}
		}

		if (sendVungleToken && VungleInitialized) {
			String vungleToken = Vungle.getAvailableBidTokens(activity, 5000);
			if (vungleToken != null) {
				interstitial.setVungleToken(vungleToken);
				interstitial.setVungleAppID(vungleAppID);
				interstitial.setVunglePlacement(vunglePlacement);
			}
		}

		if (Looper.getMainLooper().getThread() == Thread.currentThread())
			interstitial.loadAd();
		else
			interstitial.loadAdFromActivity(activity);
	}

	/**
	 * Drops any pending post of itself from the controller handler before running finishRequest,
	 * so one run consumes the request, and logs any error instead of letting it escape the
	 * handler.
	 */
	private Runnable RequestTask = new Runnable() {
		public void run() {
			try {
				controller.getHandler().removeCallbacks(RequestTask);
			} catch (Throwable t) {
			}
			try {
				finishRequest();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	};

	@Override
	public boolean request() {
		// Without a started session nothing is loaded, and the false return tells the caller no
		// request was made.
		if (initialized == false)
			return false;

		// Clears the last response and FAN state so the price and readiness checks cannot read the
		// previous ad.
		info = null;
		haveFANAd = false;
		finishRequest();
		return true;
	}

	@Override
	public boolean isAdReady() {
		// Readiness follows the active path: FANAd when a FAN payload was taken, otherwise the
		// rewarded or the interstitial MWX object. Any exception counts as not ready.
		if (haveFANAd == true) {
			if (FANAd == null)
				return false;
			try {
				// An invalidated FAN ad drops every loaded object and calls expireAd, so the
				// caller must request again.
				if (FANAd.isAdInvalidated()) {
					log("FAN ad is no longer valid");
					haveFANAd = false;
					rewardedAd = null;
					interstitial = null;
					FANAd = null;
					expireAd();
					return false;
				}
				return FANAd.isAdLoaded();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} else if (rewarded == true) {
			if (rewardedAd == null)
				return false;
			try {
				return rewardedAd.isAdReady();
			} catch (Throwable t) {
			}
		} else {
			if (interstitial == null)
				return false;
			try {
				return interstitial.isAdReady();
			} catch (Throwable t) {
			}
		}
		return false;
	}

	private void mainDisplay() {
		if (rewarded == true) {
			rewardedAd.showAd();
			return;
		}
		interstitial.showAd();
	}

	@Override
	public boolean display() {
		log("display()");
		if (isAdReady() == false)
			return false;

		controller.setNoStartStop();
		controller.silenceForDSP(netName, null);

		// FAN ads are shown directly, and the impression is recorded on the MWX interstitial that
		// delivered the payload.
		if (haveFANAd == true) {
			log("showing FAN ad");
			if (FANAd.show() == false) {
				log("FAN show returned false");
				return false;
			}
			try {
				interstitial.impression();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			return true;
		}

		// Off the main thread the show is posted to the UI thread, and true is returned before the
		// ad actually appears.
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
			mainDisplay();
		else {
			log("switching to main thread for display");
			activity.runOnUiThread(new Runnable() {
				public void run() {
					mainDisplay();
				}
			});
		}
		return true;
	}

	@Override
	public boolean doesNotifyOfReward() {
		return true;
	}
	
	/**
	 ** Banners
	 **/

	@Override
	public View getBannerView() {
		// Hands the loaded banner over to displayView and empties bannerView, so the next
		// getBanner loads a fresh one; clearBanner later removes the handed-over view.
		displayTime = System.currentTimeMillis();
		displayView = bannerView;
		bannerView = null;
		return displayView;
	}

	private int dpToPx(int dp) {
		// Scales by the system display density: at density 2.0, 320 dp gives 640 px, with
		// fractions truncated.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	@Override
	public double getBannerPrice() {
		// Unlike getAdPrice, readiness is not checked, so a banner with a charge price reports it
		// even before display.
		MWMoPubAdInfo i = info;
		if (i == null) {
			return super.getBannerPrice();
		} else if (i.chargePrice == null) {
			return super.getBannerPrice();
		}
		try {
			return Double.parseDouble(info.chargePrice);
		} catch (Throwable t) {
			return super.getBannerPrice();
		}
	}

	@Override
	public boolean getBanner(Activity activity) {
		try {
			log("getBanner");
			// Being off the main thread is only logged as critical; the load still goes ahead.
			if (Looper.getMainLooper().getThread() != Thread.currentThread())
				controller.logCriticalError("getBanner should be called on main thread", null);
			info = null;
			HashMap<String, String> attr = new HashMap<String, String>();

			if (controller.subjectToGDPR)
				attr.put("gdpr", "1");
			else
				attr.put("gdpr", "0");
			if (controller.consentObtained)
				attr.put("consent", "1");
			else
				attr.put("consent", "0");
			attr.put("consentdate", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(controller.consentDate)));
			String privacyString = controller.getCCPAPrivacyString();
			if (privacyString != null && privacyString.length() == 4)
				attr.put("us_privacy", privacyString);

			LinearLayout.LayoutParams params;

			// Tablets get a 728x90 dp slot and other devices 320x50 dp, centred horizontally.
			if (controller.isTablet())
				params = new LinearLayout.LayoutParams(dpToPx(728), dpToPx(90));
			else
				params = new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50));
			params.gravity = Gravity.CENTER_HORIZONTAL;

			bannerView = MWXBanner.getBanner(activity, netID, 0, attr);
			bannerView.setLayoutParams(params);

			bannerView.setHostname("https://" + primaryHost + "/ads/adserver/m/ad");

			bannerView.setListener(this);
			bannerView.loadAd();
			return true;
		} catch (Throwable t) {
			log("Exception in getBanner");
			t.printStackTrace();
			return false;
		}
	}

	@Override
	public void clearBanner() {
		try {
			log("clearBanner");
			// Only a banner that was handed out is removed. Detaching its listener stops later
			// callbacks, and the display event is reported with the new dismissTime.
			if (displayView != null) {
				ViewGroup vg = (ViewGroup) displayView.getParent();
				if (vg != null)
					vg.removeView(displayView);
				displayView.setListener(null);
				displayView = null;
				dismissTime = System.currentTimeMillis();
				controller.adDisplayEvent(this);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			displayView = null;
		}
	}

	@Override
	public void onBannerLoaded(MWXBanner banner) {
		log("onBannerLoaded");
		responseTime = System.currentTimeMillis() - requestStartTime;
		info = MWAdTrackMoPub.getResponse(netID);
		if (activeTier != null)
			activeTier.bannerLoaded(this);
	}

	@Override
	public void onBannerFailed(MWXBanner banner) {
		try {
			log("onBannerFailed");
			responseTime = System.currentTimeMillis() - requestStartTime;
			++bannerErrors;
			// With attempts at 3, the fourth failure disables the adapter; the tier is still told
			// about the failure.
			if (bannerErrors > attempts)
				disableAdapter();
			if (activeTier != null)
				activeTier.bannerLoadFailed(this);
		} catch (Throwable t) {
			log("onBannerFailed catch");
			t.printStackTrace();
		}
	}

	@Override
	public void onBannerClicked(MWXBanner banner) {
		clicked = true;
		controller.setNoStartStop();
	}

	@Override
	public void onBannerExpanded(MWXBanner banner) {
		log("onBannerExpanded");
	}

	@Override
	public void onBannerCollapsed(MWXBanner banner) {
		log("onBannerCollapsed");
	}

	/**
	 ** Interstitial
	 **/

	@Override
	public void onInterstitialLoaded(MWXInterstitial interstitial) {
		log("onInterstitialLoaded");
		try {
			// The response must be tracked before getResponse reads it back for info. A failure
			// here is only logged, and the load still counts as a success.
			MWAdTrackMoPub.trackResponse(interstitial.getAdResponse());
			String tempAdID = interstitial.getAdResponse().getCreativeId();
			if (tempAdID != null && !tempAdID.isEmpty()) {
				log("creativeId=" + tempAdID);
				adID = tempAdID;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		info = MWAdTrackMoPub.getResponse(netID);
		requestSuccess();
	}

	@Override
	public void onInterstitialFailed(MWXInterstitial interstitial) {
		log("onInterstitialFailed");
		requestError();
	}

	@Override
	public void onInterstitialShow(MWXInterstitial interstitial) {
		log("onInterstitialShow");
	}

	@Override
	public void onInterstitialShown(MWXInterstitial interstitial) {
		log("onInterstitialShown");
	}

	@Override
	public void onInterstitialClicked(MWXInterstitial interstitial) {
		log("onInterstitialClicked");
		reportClick();
		clicked = true;
	}

	@Override
	public void onInterstitialDismissed(MWXInterstitial interstitial) {
		log("onInterstitialDismissed");
		adDismissed();
	}

	/**
	 * The FAN bid is processed on the UI thread; off it, the method reposts itself there with the
	 * same arguments and returns.
	 */
	@Override
	public void interstitialHasFANPayload(final String payload, final String placement) {
		log("interstitialHasFANPayload");
		if (payload == null) {
			log("FAN payload is null");
			return;
		}
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			log("interstitialHasFANPayload not on main thread");
			activity.runOnUiThread(new Runnable() {
				public void run() {
					interstitialHasFANPayload(payload, placement);
				}
			});
			return;
		}

		try {
			if (rewarded == true) {
				MWAdTrackMoPub.trackResponse(rewardedAd.getAdResponse());
			} else {
				MWAdTrackMoPub.trackResponse(interstitial.getAdResponse());
			}
			info = MWAdTrackMoPub.getResponse(netID);
			String tempAdID = (rewarded == true ? rewardedAd.getAdResponse() : interstitial.getAdResponse()).getCreativeId();
			if (tempAdID != null && !tempAdID.isEmpty()) {
				log("creativeId=" + tempAdID);
				adID = tempAdID;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		try {
			// A rewarded ad passes the FAN payload to its own MWX object. An interstitial builds a
			// Facebook InterstitialAd from the bid, with this adapter as listener, so the FAN
			// callbacks below report the result.
			if (rewarded == true) {
				log("placement=" + placement + " payload=" + payload);
				rewardedAd.loadFANPayload(activity, payload, placement);
				return;
			}

			haveFANAd = true;
			FANAd = new InterstitialAd(activity, zoneID);
			FANAd.loadAd(FANAd.buildLoadAdConfig().withAdListener(this).withBid(payload).build());
		} catch (Throwable t) {
			t.printStackTrace();
			requestError();
		}
	}

	@Override
	public void onError(Ad ad, AdError err) {
		// A FAN load failure is reported here. The MWX listener is then detached before fail is
		// passed on with the FAN code and message.
		requestErrorMsg = err.getErrorMessage();
		requestError();
		haveFANAd = false;
		try {
			interstitial.setListener(null);
			interstitial.fail("FAN "+err.getErrorCode()+" "+err.getErrorMessage());
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onAdLoaded(Ad ad) {
		// The FAN bid has loaded; this FAN callback, rather than onInterstitialLoaded, reports the
		// success for this path.
		requestSuccess();
	}

	@Override
	public void onAdClicked(Ad ad) {
		try {
			reportClick();
			// FAN clicks are counted here and mirrored onto the MWX interstitial.
			interstitial.click();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onInterstitialDisplayed(Ad ad) {
		log("onInterstitialDisplayed");
	}

	/**
	 * Overload for FAN ads, distinct from the MWX one above. It clears the FAN flag, so readiness
	 * goes back to the MWX objects, and forwards the dismissal to the MWX interstitial.
	 */
	@Override
	public void onInterstitialDismissed(Ad ad) {
		haveFANAd = false;
		adDismissed();
		try {
			interstitial.dismissed();

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onLoggingImpression(Ad ad) {
		log("onLoggingImpression");
	}

	@Override
	public void onRewardableLoaded(MWXRewardable rewardable) {
		try {
			MWAdTrackMoPub.trackResponse(rewardable.getAdResponse());
		} catch (Throwable t) {
			t.printStackTrace();
		}
		info = MWAdTrackMoPub.getResponse(netID);
		requestSuccess();
	}

	@Override
	public void onRewardableFailed(MWXRewardable rewardable) {
		requestError();
	}

	@Override
	public void onRewardableShow(MWXRewardable rewardable) {
	}

	@Override
	public void onRewardableShown(MWXRewardable rewardable) {
		log("onRewardableShown");
	}

	@Override
	public void onRewardableClicked(MWXRewardable rewardable) {
		reportClick();
	}

	@Override
	public void onRewardableDismiss(MWXRewardable rewardable) {
	}

	@Override
	public void onRewardableDismissed(MWXRewardable rewardable) {
		adDismissed();
	}

	/**
	 * The reward comes only from this SDK callback; doesNotifyOfReward tells the caller to wait
	 * for it.
	 */
	@Override
	public void onRewardableRewardUser(MWXRewardable rewardable, MWXReward reward) {
		log("onRewardableRewardUser");
		adRewarded();
	}

	@Override
	public void setRewardedCurrencyData(String type, String amount) {
		// Stores the currency type and amount given by the caller.
		currencyType = type;
		currencyAmount = amount;
	}
}
