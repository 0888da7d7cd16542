/*
 * Connects the Chartboost SDK to the ad mediation framework, with one adapter for each configured
 * location (netID). The SDK is set up only once per process. The first adapter to run startNet
 * becomes primary, applies GDPR or CCPA consent, starts the SDK and installs its own delegate.
 * Later adapters only build a delegate. Each usable adapter registers itself in a shared map keyed
 * by netID. The primary's delegate forwards any callback whose location is not its own netID to
 * the delegate of the adapter registered for that location. Requests are refused until the SDK
 * reports initialization through didInitialize.
 */
package com.cyreno.advertising;

import android.os.Build;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.chartboost.sdk.Privacy.model.CCPA;
import com.chartboost.sdk.Privacy.model.GDPR;

import java.util.HashMap;

import org.json.JSONObject;

public class MWChartboostAdapter extends MWAdNetAdapter
{
	private ChartboostDelegate cbDelegate;				// chartboost delegate
	private boolean primary;							// this app is responsible for chartboost add handling
	private boolean adShowing;							// ad is being show
	private boolean needReward;							// need reward to credit player
	private boolean rewardDismissed;					// reward ad been dismissed

	private String appID;
	private String appSignature;

	/**
	 * One-shot approval set by display and used up by the next shouldDisplay callback for this
	 * location, so each display call approves a single show.
	 */
	private boolean chartboostShouldShow;
	/**
	 * Static: set by the first startNet so that SDK setup and delegate installation happen only
	 * once per process.
	 */
	private static boolean started;
	/**
	 * Static: set when the SDK calls didInitialize on the installed delegate; request refuses to
	 * cache until then.
	 */
	private static boolean initialized;
	/**
	 * Static registry from netID (the Chartboost location) to its adapter, used by the primary
	 * delegate to route callbacks; a second adapter with the same netID replaces the first.
	 */
	private static HashMap<String, MWChartboostAdapter> chartboostAdapters;

	@Override
	public void adapterInit(JSONObject config) {
		netName = "Chartboost";
		try {
			// getString throws when the key is absent, which leaves appID null so the check below
			// marks the adapter unusable.
			appID = config.getString("appid");
		} catch (Throwable t) {
			// ignored
		}
		if (appID == null) {
			unusable = true;
			controller.logConfigError("appid missing source=" + sourceName);
			return;
		}
		try {
			appSignature = config.getString("appsignature");
		} catch (Throwable t) {
			// ignored
		}
		if (appSignature == null) {
			unusable = true;
			controller.logConfigError("appsignature missing source=" + sourceName);
			return;
		}		
		// Devices below API 21 are marked unusable without logging a config error.
		if (Build.VERSION.SDK_INT < 21) {
			unusable = true;
			return;
		}
		if (chartboostAdapters == null) {
			chartboostAdapters = new HashMap<String, MWChartboostAdapter>();
		}
		// Only adapters that pass every check above are registered, so only they can receive
		// routed callbacks.
		chartboostAdapters.put(netID, this);
	}

	@Override
	public String getSDKVersion() {
		return Chartboost.getSDKVersion();
	}

	@Override
	public void revokeConsent() {
		// Revoking lowers consent under whichever regime applies: non-behavioral for GDPR
		// subjects, opt-out of sale for everyone else.
		if (controller.subjectToGDPR) {
			Chartboost.addDataUseConsent(activity, new GDPR(GDPR.GDPR_CONSENT.NON_BEHAVIORAL));
		} else {
			Chartboost.addDataUseConsent(activity, new CCPA(CCPA.CCPA_CONSENT.OPT_OUT_SALE));
		}
	}

	@Override
	public boolean startNet() {
		// Every adapter gets its own delegate, including non-primary ones, because routed
		// callbacks are forwarded to adapter.cbDelegate; without it those callbacks would fall
		// through to the primary's own handling.
		cbDelegate = new chartBoostDelegate();

		if (!started)
		{
			started = true;
			primary = true;

			if (controller.subjectToGDPR) {
				if (controller.consentObtained) {
					Chartboost.addDataUseConsent(activity, new GDPR(GDPR.GDPR_CONSENT.BEHAVIORAL));
				} else {
					Chartboost.addDataUseConsent(activity, new GDPR(GDPR.GDPR_CONSENT.NON_BEHAVIORAL));
				}
			} else {
				String ps = controller.getCCPAPrivacyString();
				// A four-character privacy string whose third character is 'Y' counts as an
				// opt-out of sale; null or any other string opts in. For example, "1YYN" opts out
				// and "1YNN" opts in.
				if (ps != null && ps.length() == 4 && ps.charAt(2) == 'Y') {
					Chartboost.addDataUseConsent(activity, new CCPA(CCPA.CCPA_CONSENT.OPT_OUT_SALE));
				} else {
					Chartboost.addDataUseConsent(activity, new CCPA(CCPA.CCPA_CONSENT.OPT_IN_SALE));
				}
			}
			Chartboost.setAutoCacheAds(false);
			Chartboost.setShouldPrefetchVideoContent(false);
			Chartboost.startWithAppId(activity, appID, appSignature);
            Chartboost.setFramework(Chartboost.CBFramework.CBFrameworkUnity, controller.unityVersion);
			// Only the primary adapter's delegate is installed, so it receives every SDK callback
			// and routes each one by location.
			Chartboost.setDelegate(cbDelegate);
			Chartboost.setAutoCacheAds(false);
		}

		return true;
	}

	@Override
	public boolean request() {
		// initialized is static and set by didInitialize, so a request made before the SDK
		// finishes starting returns false.
		if (!initialized) {
			log("Not initialized");
			return false;
		}

		// The result arrives later, through didCache or didFailToLoad on the primary delegate.
		if (rewarded) {
			Chartboost.cacheRewardedVideo(netID);
		} else {
			Chartboost.cacheInterstitial(netID);
		}

		return true;
	}

	@Override
	public boolean isAdReady() {
		try {
			if (rewarded) {
				return Chartboost.hasRewardedVideo(netID); 
			} else {
				return Chartboost.hasInterstitial(netID);
			}
		} catch (Throwable e) {
			return false;
		}
	}

	@Override
	public boolean display() {
		// Both reward flags are reset before the early return, so a previous ad's completion or
		// dismissal cannot credit this one.
		needReward = false;
		rewardDismissed = false;
		if (!isAdReady()) {
			return false;
		}
		// adShowing lets the failure callbacks tell a display failure from a cache failure, and
		// lets onBackPressed defer to the SDK.
		adShowing = true;
		chartboostShouldShow = true;
		controller.setNoStartStop();
		if (rewarded) {
			Chartboost.showRewardedVideo(netID);
		} else {
			controller.silenceForDSP(netName, null);
			Chartboost.showInterstitial(netID);
		}
		return true;
	}

	@Override
	public void onPause() {
		if (!enabled)
			return;

		if (primary)
			;
	}

	@Override
	public void onResume() {
		if (!enabled)
			return;

		if (primary)
			;
	}

	@Override
	public void onStart() {
		if (!enabled)
			return;

		if (primary)
			;
	}

	@Override
	public void onStop() {
		if (!enabled)
			return;

		if (primary)
			;
	}

	@Override
	public boolean onBackPressed() {
		if (!enabled)
			return false;

		// if the chartboost ad is showing, let them handle the back button press
		if (adShowing && primary) {
			return Chartboost.onBackPressed();
		}

		return false;
	}
	
	@Override
	public boolean doesNotifyOfReward() {
		return true;
	}

	/**
	 * Handles SDK callbacks; only the primary's instance is installed. Most handlers first check
	 * whether the location belongs to another registered adapter and, if so, forward the call to
	 * that adapter's delegate and return. A null or unregistered location is handled as this
	 * adapter's own.
	 */
	private class chartBoostDelegate extends ChartboostDelegate
	{
		@Override
		public void didFailToRecordClick(String location, CBError.CBClickError error) {
		}

		@Override
		public boolean shouldDisplayInterstitial(String location) {
			if (location != null && !location.equals(netID)) {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if (adapter != null && adapter.cbDelegate != null) {
					return adapter.cbDelegate.shouldDisplayInterstitial(location);
				}
			}
			// Approves only once per display call; a second request for this location without a
			// new display is refused.
			if (chartboostShouldShow) {
				chartboostShouldShow = false;
				return true;
			}
			return false;
		}

		@Override
		public boolean shouldDisplayRewardedVideo(String location) {
			if (location != null && !location.equals(netID)) {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if (adapter != null && adapter.cbDelegate != null) {
					return adapter.cbDelegate.shouldDisplayRewardedVideo(location);
				}
			}
			if (chartboostShouldShow) {
				chartboostShouldShow = false;
				return true;
			}
			return false;
		}

		@Override
		public boolean shouldRequestInterstitial(String location) {
			return true;
		}

		@Override
		public void didCacheInterstitial(String location)
		{
			if (location != null && !location.equals(netID)) {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if (adapter != null && adapter.cbDelegate != null) {
					adapter.cbDelegate.didCacheInterstitial(location);
					return;
				}
			}
			requestSuccess();
		}

		@Override
		public void didCacheRewardedVideo(String location) {
			if (location != null && !location.equals(netID) && chartboostAdapters  != null) {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if (adapter != null && adapter.cbDelegate != null) {
					adapter.cbDelegate.didCacheRewardedVideo(location);
					return;
				}
			}
			requestSuccess();
		}

		@Override
		public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error)
		{
			if (location != null && !location.equals(netID)) {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if (adapter != null && adapter.cbDelegate != null) {
					adapter.cbDelegate.didFailToLoadInterstitial(location, error);
					return;
				}
			}
			// A failure while adShowing is treated as a failed display, so the impression is
			// closed and the adapter disabled; otherwise it is a failed cache request.
			if (adShowing) {
				log("error while displaying ad: " + error.toString());
				adShowing = false;
				adDismissed();
				disableAdapter();
			} else {
				requestError();
			}
		}

		@Override
		public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
			if (location != null && !location.equals(netID)) {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if (adapter != null && adapter.cbDelegate != null) {
					adapter.cbDelegate.didFailToLoadRewardedVideo(location, error);
					return;
				}
			}
			if (adShowing) {
				log("error while displaying rewarded ad: " + error.toString());
				adShowing = false;
				adDismissed();
				disableAdapter();
			} else {
				requestError();
			}
		}

		@Override
		public void didDismissInterstitial(String location) {
			if (location != null && !location.equals(netID)) {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if (adapter != null && adapter.cbDelegate != null) {
					adapter.cbDelegate.didDismissInterstitial(location);
					return;
				}
			}

			// Dismissal ends the impression and reports it; the close callback below only clears
			// adShowing.
			adShowing = false;
			adDismissed();
		}

		@Override
		public void didCloseInterstitial(String location)
		{
			if (location != null && !location.equals(netID)) {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if (adapter != null && adapter.cbDelegate != null) {
					adapter.cbDelegate.didCloseInterstitial(location);
					return;
				}
			}

			adShowing = false;
		}

		@Override
		public void willDisplayVideo(String location) {
		}

		@Override
		public void didCompleteRewardedVideo(String location, int reward) {
			if (location != null && !location.equals(netID)) {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if (adapter != null && adapter.cbDelegate != null) {
					adapter.cbDelegate.didCompleteRewardedVideo(location, reward);
					return;
				}
			}

			// Completion and dismissal can arrive in either order, and the reward is credited
			// once, after dismissal. Example: complete then dismiss sets needReward, so
			// didDismissRewardedVideo calls adDismissed and then adRewarded. Dismiss then complete
			// sets rewardDismissed, so this call credits the reward.
			if (rewarded) {
				if (rewardDismissed) {
					adRewarded();
					return;
				} else {
					needReward = true;
				}
			}
		}

		@Override
		public void didDismissRewardedVideo(String location) {
			if (location != null && !location.equals(netID)) {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if (adapter != null && adapter.cbDelegate != null) {
					adapter.cbDelegate.didDismissRewardedVideo(location);
					return;
				}
			}

			// adDismissed is reported before adRewarded in this handler, so the reward follows the
			// dismissal.
			adShowing = false;
			adDismissed();

			if (rewarded) {
				if (needReward) {
					adRewarded();
					return;
				} else {
					rewardDismissed = true;
				}
			}
		}

		@Override
		public void didCloseRewardedVideo(String location) {
			if (location != null && !location.equals(netID)) {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if (adapter != null && adapter.cbDelegate != null) {
					adapter.cbDelegate.didCloseRewardedVideo(location);
					return;
				}
			}

			adShowing = false;
		}

		@Override
		public void didClickInterstitial(String location)
		{
			if (location != null && !location.equals(netID)) {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if (adapter != null && adapter.cbDelegate != null) {
					adapter.cbDelegate.didClickInterstitial(location);
					return;
				}
			}

			reportClick();
		}

		@Override
		public void didClickRewardedVideo(String location) {
			if (location != null && !location.equals(netID)) {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if (adapter != null && adapter.cbDelegate != null) {
					adapter.cbDelegate.didClickRewardedVideo(location);
					return;
				}
			}
		}

		@Override
		public void didInitialize() {
			log("didInitialize");
			// Static, so a single SDK initialization unlocks request for every adapter.
			initialized = true;
		}

		@Override
		public void didDisplayInterstitial(String location) {
		}
	}
}
