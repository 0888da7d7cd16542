/*
 * Connects an interstitial and rewarded-video ad SDK to the MWAdNetAdapter lifecycle. adapterInit
 * reads the hosts and bidding ids from a JSON config. startNet initializes the SDK once per
 * process through static flags. request builds a keyword string and loads an ad, and the SDK
 * listener callbacks report load, failure, click, dismissal and reward through inherited methods.
 * Failed loads and deadman preemption take the next alternate host and drop the interstitial so
 * the next request rebuilds it against that host.
 */
package com.cyreno.advertising;

import android.os.Build;

import com.cyreno.common.MoPub;
import com.cyreno.common.MoPubReward;
import com.cyreno.common.SdkConfiguration;
import com.cyreno.common.SdkInitializationListener;
import com.cyreno.common.privacy.PersonalInfoManager;
import com.cyreno.mwx.MoPubErrorCode;
import com.cyreno.mwx.MoPubInterstitial;
import com.cyreno.mwx.MoPubRewardedVideoListener;
import com.cyreno.mwx.MoPubRewardedVideos;
import com.cyreno.mwx.CyrenoInterstitial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWMWXAdapter extends MWAdNetAdapter implements MoPubInterstitial.InterstitialAdListener, MoPubRewardedVideoListener {

	/**
	 * Both flags are static, so every instance shares one SDK initialization, and request refuses
	 * to load while initialized is true but sdkReady is not.
	 */
	protected static boolean initialized;
	protected static boolean sdkReady;

	/**
	 * Auction response read when an ad loads and cleared by each request; it feeds price, response
	 * info and event details.
	 */
	private MWMoPubAdInfo info;

	/**
	 * Built lazily in request and set to null whenever the host changes, so the next request
	 * constructs it with the new host.
	 */
	private CyrenoInterstitial ad;

	// dismisses the ad after a display error
	private Runnable dismissTimeout = new Runnable() {
		public void run() {
			try {
				// Removes any pending posting of this same runnable, so a second scheduled dismiss
				// cannot fire after this one.
				controller.handler.removeCallbacks(dismissTimeout);
			} catch (Throwable t) {
			}
			log("delayed dismiss because of display error");
			adDismissed();
		}
	};

	/* picks up alternate hosts */
	private void processAltHosts(JSONObject config) {
		// Cleared first, so a config without a readable array leaves no alternate hosts.
		alternateHosts = null;
		JSONArray hosts = null;
		try {
			hosts = config.getJSONArray("alternatehosts");
		} catch (Throwable t) {
		}
		if (hosts != null) {
			alternateHosts = new ArrayList<String>();
			try {
				// If reading an entry throws, the loop stops, but hosts added before it are kept.
				for (int i = 0; i < hosts.length(); i++) {
					String h = hosts.getString(i);
					if (h != null)
						alternateHosts.add(h);
				}
			} catch (Throwable t1) {
			}
		}
	}

	@Override
	public void adapterInit(JSONObject config) {
		netName = "MWX";
		// Only logged; a wrong length does not make the adapter unusable.
		if (netID.length() != 36)
			controller.logConfigError("netid may be the wrong length source: " + sourceName);
		hasSuffix = false;

		try {
			primaryHost = config.getString("primaryhost");
		} catch (Throwable t) {
			primaryHost = null;
		}
		// Without a primary host, init returns before the app ids, the SDK version check,
		// alternate hosts and checkUnity are handled.
		if (primaryHost == null) {
			controller.logConfigError("Source=" + sourceName + ", primaryhost missing");
			return;
		} else if (primaryHost.toLowerCase().contains("/ads/adserver")) {
			controller.logConfigError("Source=" + sourceName + ", primaryhost should not contain /ads/adserver");
			// Marks a host that already carries the suffix, so request uses it as given and does
			// not append "/ads/adserver" again.
			hasSuffix = true;
		}

		sendFBToken = 0;
		try {
			// Both reads share one try, so a missing appid also leaves appSignature unread.
			appID = config.getString("appid");
			appSignature = config.getString("appsignature");
		} catch (Throwable t) {
		}
		// zoneID and appID must come as a pair. For example, zoneID set with no appid turns token
		// sending on but marks the adapter unusable.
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

		if (controller.isNetDisabled("FAN")) {
			sendFBToken = 0;
			log("FAN bidding disabled by Disable param");
		}

		// Below API 16 the adapter is unusable, and alternate hosts are never read.
		if (Build.VERSION.SDK_INT < 16) {
			unusable = true;
			return;
		}

		processAltHosts(config);

		checkUnity();
	}

	// get ad price from info blob
	@Override
	public double getAdPrice() {
		// A missing info or price falls back to the superclass, and an unloaded ad is worth 0.0.
		// For example, a chargePrice of "1.25" yields 1.25, while an unparseable price also falls
		// back.
		if (info == null)
			return super.getAdPrice();
		if (info.chargePrice == null)
			return super.getAdPrice();
		if (!isAdReady())
			return 0.0;
		try {
			return Double.parseDouble(info.chargePrice);
		} catch (Throwable t) {
		}
		return super.getAdPrice();
	}

	// get ad response info from info blob
	@Override
	public String getAdResponseInfo() {
		if (info == null)
			return null;
		return info.toString();
	}

	// add details about fill and price to event
	@Override
	public void addInfoToEvent(HashMap<String, Object> event) {
		if (info == null)
			return;
		if (info.adDomain != null)
			event.put("advertiser", info.adDomain);
		if (info.bidderName != null)
			event.put("bidder", info.bidderName);
		if (info.bidPrice != null)
			event.put("bid", info.bidPrice);
		if (info.chargePrice != null)
			event.put("price", info.chargePrice);
		// fullAdType wins over adType, and both go under the same "adtype" key.
		if (info.fullAdType != null)
			event.put("adtype", info.fullAdType);
		else if (info.adType != null)
			event.put("adtype", info.adType);
		if (info.networkType != null)
			event.put("networktype", info.networkType);
	}

	@Override
	public String getSDKVersion() {
		try {
			// Reads the static version field by reflection; any failure, such as a missing class
			// or field, yields "Unknown".
			Class<?> MoPub = Class.forName("com.cyreno.common.MoPub");
			return (String) MoPub.getField("MBW_SDK_VERSION").get(MoPub);
		} catch (Throwable t) {
			return "Unknown";
		}
	}

	///
	// Override for inherited deadman functionality
	//
	public boolean preemptDeadman() {
		// Acts only when a host remains and the network is available. It consumes the first
		// alternate host, counts an attempt, drops the interstitial and reports a request error,
		// then returns true to show the deadman was preempted.
		if (alternateHosts != null && alternateHosts.size() > 0 && controller.isNetAvail()) {
			attempts++;
			primaryHost = alternateHosts.get(0);
			alternateHosts.remove(0);
			log("switching to alternate host: " + primaryHost);
			if (ad != null) {
				ad.setInterstitialAdListener(null);
				ad = null;
			}
			requestError();
			return true;
		}
		return false;
	}

	@Override
	public boolean startNet() {
		// A token fetch is started on every call, even after the SDK is initialized.
		if (sendFBToken == 1 && !unusable && controller.FBToken == null)
			controller.getFBToken();
		if (initialized)
			return true;
		// Set before initializeSdk so other instances skip it; requests are refused until the
		// listener sets sdkReady.
		initialized = true;

		SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(netID).build();
		MoPub.initializeSdk(activity, sdkConfiguration, initSdkListener());
		MoPub.setLocationAwareness(MoPub.LocationAwareness.DISABLED);

		sdkReady = false; // until onInitializationFinished

		return true;
	}

	private SdkInitializationListener initSdkListener() {
		return new SdkInitializationListener() {
			@Override
			public void onInitializationFinished() {
				log("MWX sdk Initialized");

				try {
					final PersonalInfoManager personalInformationManager = MoPub.getPersonalInformationManager();
					// sdkReady is set only if this block completes; if it throws, sdkReady stays
					// false and request keeps returning false.
					if (controller.consentObtained)
						personalInformationManager.grantConsent();
					sdkReady = true;
				} catch (Throwable t) {
					controller.logCriticalError("MWX post initilization failed ", t);
				}
			}
		};
	}

	public boolean supportsBidder() {
		return true;
	}

	@Override
	public boolean request() {
		// If startNet never ran, initialized is false and the request proceeds.
		if (!sdkReady && initialized) {
			log("MWX sdk not ready");
			return false;
		}

		// Per-request state is reset so reward flags and response data from an earlier ad cannot
		// leak into this one.
		rewardDismissed = false;
		needReward = false;
		info = null;
		adID = null;

		// The rewarded path uses the static rewarded API with this adapter as listener, follows
		// the same host suffix rule and sends no keywords.
		if (rewarded) {
			String rewardHost = "api.mwx.example/ads/adserver";
			if (primaryHost != null)
				rewardHost = hasSuffix ? primaryHost : primaryHost + "/ads/adserver";
			MoPubRewardedVideos.setRewardedVideoListener(this);
			MoPubRewardedVideos.loadRewardedVideo(netID, rewardHost, null);
			return true;
		}

		if (ad == null) {
			if (primaryHost != null)
				if (hasSuffix) {
					ad = new CyrenoInterstitial(activity, netID, primaryHost, controller.CyrenoID);
				} else {
					ad = new CyrenoInterstitial(activity, netID, primaryHost + "/ads/adserver", controller.CyrenoID);
				}
			else {
				ad = new CyrenoInterstitial(activity, netID, "api.mwx.example/ads/adserver", controller.CyrenoID);
			}
			ad.setInterstitialAdListener(this);
		}

		// For example, keywords "a", two ads shown and a bid of 0.5 give
		// "a,mwadslot:3,mwbidprice:0.5", followed by the gdpr and consent flags.
		StringBuffer keyw = new StringBuffer();
		if (keywords != null)
			keyw.append(keywords);
		if (keyw.length() > 0)
			keyw.append(",");
		keyw.append("mwadslot:" + (controller.getAdsShown() + 1));
		double bid = controller.getBidPrice();
		if (bid > 0)
			keyw.append(",mwbidprice:" + bid);

		if (controller.subjectToGDPR)
			keyw.append(",gdpr:1");
		else
			keyw.append(",gdpr:0");

		if (controller.consentObtained)
			keyw.append(",consent:1");
		else
			keyw.append(",consent:0");
		// The consent date is converted from milliseconds to whole seconds, so 1500 ms becomes 1.
		consentTime = TimeUnit.MILLISECONDS.toSeconds(controller.consentDate);
		keyw.append(",consentdate:" + consentTime);
		log("controller.consentDate=" + controller.consentDate);
		log("consentTime=" + consentTime);

		// Token fields are sent only when token sending is enabled and a token has already
		// arrived; an earlier request goes without them.
		if (sendFBToken > 0 && controller.FBToken != null) {
			keyw.append(",fbtoken:" + controller.FBToken);
			keyw.append(",fbappid:" + appID);
			if (appSignature != null)
				keyw.append(",fbbusinessid:" + appSignature);
			keyw.append(",fbplacement:" + zoneID);
		}

		String ccpa = controller.getCCPAPrivacyString();
		// The privacy string is added only when it has exactly four characters.
		if (ccpa != null && ccpa.length() == 4)
			keyw.append(",us_privacy:" + controller.getCCPAPrivacyString());

		long totalStorage = controller.getTotalDiskSpace();
		long availStorage = controller.getAvailableDiskSpace();
		// Storage is sent only when both sizes are positive.
		if (totalStorage > 0 && availStorage > 0) {
			keyw.append(",totstorage:" + totalStorage);
			keyw.append(",availstorage:" + availStorage);
		}

		ad.setKeywords(keyw.toString());
		ad.load();
		return true;
	}

	@Override
	public boolean isAdReady() {
		try {
			if (rewarded)
				return MoPubRewardedVideos.hasRewardedVideo(netID);
			// Any exception from the SDK counts as not ready.
			return ad != null && ad.isReady();
		} catch (Throwable t) {
		}
		return false;
	}

	@Override
	public boolean display() {
		if (!isAdReady())
			return false;

		controller.setNoStartStop();

		if (rewarded) {
			MoPubRewardedVideos.showRewardedVideo(netID);
			return true;
		}

		silenceDSP();

		// Set before show, so a failure callback during show takes the display-error path in
		// onInterstitialFailed.
		displaying = true;
		if (ad.show())
			return true;
		displaying = false;
		return false;
	}

	private void silenceDSP() {
		// The bidder name is lowercased; with no bidder known, null is passed.
		if (info != null && info.bidderName != null)
			controller.silenceForDSP(netName, info.bidderName.toLowerCase());
		else
			controller.silenceForDSP(netName, null);
	}

	// InterstitialListener implemented

	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
		log("onInterstitialLoaded");
		// The response info is looked up by netID and must be in place before requestSuccess, so
		// price queries during success handling see it.
		info = MWAdTrackMoPub.getResponse(netID);
		this.requestSuccess();
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
		log("onInterstitialFailed: " + errorCode);

		// An expiry is not a request error. It ends any in-progress request and reports expiry
		// only when an interstitial exists.
		if (errorCode == MoPubErrorCode.EXPIRED) {
			if (requestInProgress) {
				log("expired with request in progress");
				requestInProgress = false;
			}
			if (ad != null)
				this.adExpired();
			return;
		}

		this.requestErrorMsg = errorCode.toString();

		// A failure during display schedules a dismiss after 2000 ms and disables the adapter,
		// instead of reporting a request error.
		if (displaying) {
			displaying = false;
			try {
				controller.handler.postDelayed(dismissTimeout, 2000);
				this.disableAdapter();
			} catch (Throwable t) {
			}
			return;
		}

		// Other than no-fill and no-content, a failure moves to the next host. It re-requests if
		// under 15000 ms have passed since requestStartTime: a failure at 9 s retries, while one
		// at 16 s counts an attempt and reports an error.
		if (errorCode != MoPubErrorCode.NETWORK_NO_FILL && errorCode != MoPubErrorCode.MBW_NO_CONTENT && controller.isNetAvail() && alternateHosts != null && alternateHosts.size() > 0) {
			primaryHost = alternateHosts.get(0);
			alternateHosts.remove(0);
			log("switching to alternate host: " + primaryHost);
			if (ad != null) {
				ad.setInterstitialAdListener(null);
				ad = null;
			}
			if (System.currentTimeMillis() - requestStartTime < 15000 && request())
				return;
			attempts++;
		}
		this.requestError();
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {
		// not used
	}

	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial) {
		this.reportClick();
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		displaying = false;
		this.adDismissed();
	}

	public void readCreativeId(String creativeId) {
		if (creativeId != null)
			log("creativeId=" + creativeId);
		// Assigned even when null, which clears any earlier creative id.
		adID = creativeId;
	}

	@Override
	public void onRewardedVideoLoadSuccess(String adUnitId) {
		log("onRewardedVideoLoadSuccess");
		info = MWAdTrackMoPub.getResponse(netID);
		this.requestSuccess();
	}

	@Override
	public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
		log("onRewardedVideoLoadFailure: " + errorCode);

		if (errorCode == MoPubErrorCode.EXPIRED) {
			if (requestInProgress) {
				log("expired with request in progress");
				requestInProgress = false;
			}
			// Unlike the interstitial path, expiry is reported whether or not an interstitial
			// exists.
			this.adExpired();
			return;
		}

		this.requestErrorMsg = errorCode.toString();
		if (errorCode != MoPubErrorCode.NETWORK_NO_FILL && errorCode != MoPubErrorCode.MBW_NO_CONTENT && controller.isNetAvail() && alternateHosts != null && alternateHosts.size() > 0) {
			primaryHost = alternateHosts.get(0);
			alternateHosts.remove(0);
			log("switching to alternate host: " + primaryHost);
			// The interstitial is dropped here too, so a later interstitial request uses the new
			// host.
			if (ad != null) {
				ad.setInterstitialAdListener(null);
				ad = null;
			}
			if (System.currentTimeMillis() - requestStartTime < 15000 && request())
				return;
			attempts++;
		}
		this.requestError();
	}

	@Override
	public void onRewardedVideoStarted(String adUnitId) {

	}

	@Override
	public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {

	}

	@Override
	public void onRewardedVideoClicked(String adUnitId) {
		this.reportClick();
	}

	@Override
	public void onRewardedVideoClosed(String adUnitId) {
		// With onRewardedVideoCompleted, this grants the reward after dismissal whichever callback
		// arrives first.
		rewardDismissed = true;
		displaying = false;
		this.adDismissed();
		if (needReward)
			this.adRewarded();
	}

	@Override
	public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
		// A completion after close rewards at once; one before close sets needReward for the close
		// handler.
		if (rewarded)
			if (rewardDismissed)
				this.adRewarded();
			else
				needReward = true;
	}

	//
	// #region Private Instance Fields
	//
	private String primaryHost;
	/**
	 * Consumed from the front by failure handling and preemptDeadman.
	 */
	private ArrayList<String> alternateHosts;
	private String appID;
	private String appSignature;
	private boolean hasSuffix;
	/**
	 * Only 0 or 1; it gates the token keywords and the token fetch in startNet.
	 */
	private int sendFBToken;
	private long consentTime;
	private boolean rewardDismissed;
	private boolean needReward;
	private boolean displaying;
}
