/*
 * Adapts the AppLovin SDK to the MWAdNetAdapter contract for interstitial, rewarded and banner
 * ads. startNet starts SDK initialization once per process, applying consent and do-not-sell flags
 * first. request, isAdReady, display and getBanner refuse to work until the initialization
 * callback sets the shared static flag. Load results arrive in adReceived or failedToReceiveAd,
 * which route to the banner tier or to requestSuccess/requestError depending on the banners flag.
 * A rewarded payout waits for both the reward callback and the hide callback, in either order.
 * Banners flow through getBanner, then getBannerView, then clearBanner.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.Map;

import org.json.JSONObject;

public class MWAppLovinAdapter extends MWAdNetAdapter implements AppLovinAdLoadListener, AppLovinAdDisplayListener,
        AppLovinAdClickListener, AppLovinAdVideoPlaybackListener, AppLovinAdRewardListener
{
	/**
	 * Set only in the SDK initialization callback; it gates requests and display for every adapter
	 * instance.
	 */
	private static boolean initialized;
	/**
	 * Set before initialization begins, so later startNet calls from any instance return at once,
	 * even before the callback has fired.
	 */
	private static boolean initStarted;
	private static AppLovinSdk appLovinSdk;

	private AppLovinInterstitialAdDialog appLovinAdDialog;
	private AppLovinAd appLovinAd;
	private AppLovinIncentivizedInterstitial rewardedAd;

	private AppLovinAdView bannerView;
	private AppLovinAdView displayView;
	private AppLovinAd bannerAd;
	/**
	 * Banner load failures counted since adapterInit; once the count exceeds attempts, the adapter
	 * is disabled.
	 */
	private int bannerErrors;

	/**
	 * Together with needReward, this records which came first, reward verification or hiding, so
	 * adRewarded runs once both have happened.
	 */
	private boolean rewardDismissed;
	private boolean needReward;

	@Override
	public void adapterInit(JSONObject params)
	{
		netName = "AppLovin";

		// Without a zone ID no load call can be made, so the adapter is marked unusable and the
		// config error is logged.
		if(this.zoneID == null)
		{
			this.unusable = true;
			controller.logConfigError("zoneid missing source=" + sourceName);
			return;
		}

		bannerErrors = 0;
	}

	//-----------------------------------------------------------------------------------
	// getSDKVersion - returns the network SDK version, or "error" if it cannot be read.
	//-----------------------------------------------------------------------------------
	public String getSDKVersion()
	{
		try
		{
			return AppLovinSdk.VERSION;
		}
		catch (Throwable e)
		{
			return "error";
		}


	}
	
	public boolean supportsBanners()
	{
		return true;
	}

	public void revokeConsent()
	{
		// User consent is withdrawn only for GDPR-subject users, while do-not-sell is set for
		// everyone.
		if(controller.subjectToGDPR)
			AppLovinPrivacySettings.setHasUserConsent(false, activity);

		AppLovinPrivacySettings.setDoNotSell(true, activity);

	}

	public boolean startNet()
	{
		if(initStarted)
			return true;

		initStarted = true;

		if(this.controller.subjectToGDPR)
		{
			if(this.controller.consentObtained)
				AppLovinPrivacySettings.setHasUserConsent(true, activity);
			else
				AppLovinPrivacySettings.setHasUserConsent(false, activity);
		}

		String privacyString = this.controller.getCCPAPrivacyString();
		// Only a four-character privacy string is read, and only a 'Y' at index 2 sets
		// do-not-sell. For example, "1YYN" gives charAt(2) == 'Y', so do-not-sell is set; any
		// other string leaves the SDK setting as it was.
		if(privacyString != null && privacyString.length() == 4)
		{
			if(privacyString.charAt(2) == 'Y')
				AppLovinPrivacySettings.setDoNotSell(true, activity);
		}


		AppLovinSdk.initializeSdk(activity, new AppLovinSdk.SdkInitializationListener()
		{
			@Override
			public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
			{
				appLovinSdk = AppLovinSdk.getInstance(activity);

				AppLovinSdk.getInstance(activity).getSettings().setVerboseLogging(true);
				initialized = true;
				log("AppLovin sdk initialized");
			}
		});
		return true;
	}

	public boolean request()
	{
		if (!initialized)
			return false;

		if(this.rewarded)
		{
			// One incentivized interstitial per adapter is created on first request and reused.
			// Interstitials load through the ad service, and the result returns in adReceived or
			// failedToReceiveAd.
			if(rewardedAd == null)
				rewardedAd = AppLovinIncentivizedInterstitial.create(zoneID,appLovinSdk);

			rewardedAd.preload(this);
		}
		else
		{
			appLovinSdk.getAdService().loadNextAdForZoneId(zoneID, this);

		}

		return true;
	}
	
	public boolean isAdReady()
	{
		if(initialized == false)
			return false;

		if(rewarded)
		{
			// A rewarded ad's readiness comes from the SDK. An interstitial is ready while
			// adReceived has stored an ad that adHidden has not yet cleared.
			if(rewardedAd != null)
				return rewardedAd.isAdReadyToDisplay();
			else
				return false;
		}
		else
			return (appLovinAd != null);
	}

	public boolean display()
	{
		// Both reward flags are reset before each display, so callbacks from an earlier ad cannot
		// pay out for this one.
		needReward = false;
		rewardDismissed = false;

		if(isAdReady() == false)
			return false;

		controller.setNoStartStop();
		controller.silenceForDSP(netName,null);

		// The mute setting follows the controller's sounds flag at every display.
		if(this.controller.sounds)
			appLovinSdk.getSettings().setMuted(false);
		else
			appLovinSdk.getSettings().setMuted(true);

		if(rewarded)
			rewardedAd.show(activity, this, this, this);
		else
		{
			// A new dialog is created for each interstitial display, with this adapter as its
			// click, display and video listener.
			appLovinAdDialog = AppLovinInterstitialAd.create(appLovinSdk, activity);
			appLovinAdDialog.setAdClickListener(this);
			appLovinAdDialog.setAdDisplayListener(this);
			appLovinAdDialog.setAdVideoPlaybackListener(this);
			appLovinAdDialog.showAndRender(appLovinAd);
		}

		return true;
	}

	@Override
	public void adReceived(AppLovinAd appLovinAd)
	{
		log("adReceived");

		// A banner ad is held for getBannerView to render, and the tier is told. An interstitial
		// ad is stored for display, and its numeric ID becomes adID.
		if(banners)
		{
			responseTime = System.currentTimeMillis() - requestStartTime;
			bannerAd = appLovinAd;

			if(activeTier != null)
				activeTier.bannerLoaded(this);
		}
		else
		{
			this.appLovinAd = appLovinAd;
			adID =  String.valueOf(appLovinAd.getAdIdNumber());
			requestSuccess();
		}

	}

	@Override
	public void failedToReceiveAd(int errorCode)
	{
		log("failedToReceiveAd:" + errorCode);
		if(banners)
		{
			responseTime = System.currentTimeMillis() - requestStartTime;

			bannerErrors++;

			// Example: with attempts at 3, the fourth failure gives 4 > 3 and disables the
			// adapter; the tier is still notified either way.
			if(bannerErrors > attempts)
				disableAdapter();

			if(activeTier != null)
				activeTier.bannerLoadFailed(this);
		}
		else
		{
			requestError();
		}
	}

	@Override
	public void adDisplayed(AppLovinAd appLovinAd)
	{

	}

	@Override
	public void adHidden(AppLovinAd appLovinAd)
	{
		// Clearing the stored ad makes isAdReady false, so the same interstitial is not shown
		// twice.
		this.appLovinAd = null;
		appLovinAdDialog = null;
		adDismissed();

		if(rewarded)
		{
			// If verification arrived first, the reward is paid now; otherwise the dismissal is
			// recorded so that userRewardVerified pays when it arrives.
			if(needReward)
			{
				needReward = false;
				adRewarded();
			}
			else
				rewardDismissed = true;
		}
	}

	@Override
	public void adClicked(AppLovinAd appLovinAd)
	{
		reportClick();
	}

	@Override
	public boolean doesNotifyOfReward()
	{
		return true;
	}

	@Override
	public void userOverQuota(AppLovinAd appLovinAd, final Map response)
	{
	}

	@Override
	public void userRewardRejected(final AppLovinAd appLovinAd, final Map response)
	{
	}

	@Override
	public void userRewardVerified(final AppLovinAd appLovinAd, final Map response)
	{
		log("userRewardVerified");

		if(rewarded)
		{
			if(rewardDismissed)
			{
				rewardDismissed = false;
				adRewarded();
			}
			else
				needReward = true;
		}
	}

	@Override
	public void validationRequestFailed(final AppLovinAd appLovinAd, final int errorCode)
	{
		log("validationRequestFailed");

		if(rewarded)
		{
			// A failed validation still leads to adRewarded, at once if the ad is already hidden,
			// or otherwise when adHidden runs.
			if(rewardDismissed)
				adRewarded();
			else
				needReward = true;
		}
	}

	@Override
	public void userDeclinedToViewAd(AppLovinAd appLovinAd)
	{
	}

	@Override
	public void videoPlaybackBegan(AppLovinAd appLovinAd)
	{
	}

	@Override
	public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched)
	{
	}

	@Override
	public View getBannerView()
	{
		// Moves the loaded view into displayView and renders the held banner ad in it. This must
		// follow a successful getBanner load, and clearing bannerView makes the next getBanner
		// build a fresh view.
		displayTime = System.currentTimeMillis();

		displayView = bannerView;
		bannerView = null;
		displayView.renderAd(bannerAd);

		return displayView;
	}


	public boolean getBanner(Activity activity)
	{
		try
		{
			log("getBanner");

			if(initialized == false)
				return false;

			bannerView = new AppLovinAdView(AppLovinAdSize.BANNER, zoneID, this.activity);
			bannerView.setAdLoadListener(this);
			bannerView.setAdClickListener(this);

			// The banner is 90 dp tall on tablets and 50 dp otherwise, converted to pixels, and
			// spans the parent's full width.
			int height = AppLovinSdkUtils.dpToPx(this.activity, controller.isTablet() ? 90 : 50);
			bannerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));

			// The load result comes back through adReceived or failedToReceiveAd, because this
			// adapter is the view's load listener.
			bannerView.loadNextAd();

			return true;

		}
		catch (Throwable e)
		{
			log("Exception in getBanner");
			e.printStackTrace();
		}

		return false;
	}

	public void clearBanner()
	{
		try
		{
			log("clearBanner");

			// Does nothing unless a banner is showing. Otherwise it detaches the banner from its
			// parent, drops its listeners, records the dismiss time and reports the display event.
			if(displayView != null)
			{
				ViewGroup parent = (ViewGroup) displayView.getParent();

				if(parent != null)
					parent.removeView(displayView);

				displayView.setAdLoadListener(null);
				displayView.setAdClickListener(null);
				displayView = null;
				dismissTime = System.currentTimeMillis();

				controller.adDisplayEvent(this);
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			displayView = null;
		}
	}
}
