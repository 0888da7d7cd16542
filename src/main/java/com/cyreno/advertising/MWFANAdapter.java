/*
 * Connects the com.facebook.ads Audience Network SDK to the mediation framework for interstitial,
 * rewarded and banner ads. The adapter itself listens for full-screen ad events. request loads an
 * interstitial or rewarded ad, onAdLoaded marks it ready, display shows it and clears that flag,
 * and the dismissal and completion callbacks report back to the base class. Privacy options and
 * SDK initialization run once per process behind a static flag. Banners are built on each
 * getBanner call with an anonymous listener that reports to the active tier, handed off through
 * getBannerView, and torn down by clearBanner.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class MWFANAdapter extends MWAdNetAdapter implements InterstitialAdListener, RewardedVideoAdListener, AudienceNetworkAds.InitListener
{
	/**
	 * Static: privacy options and SDK initialization run only for the first adapter to start.
	 */
	private static boolean started;
	
	private InterstitialAd ad;
	private RewardedVideoAd rad;
	private AdView bannerView;
	private AdView displayView;
	/**
	 * Set by onAdLoaded and cleared by display; isAdReady needs it as well as the SDK's own loaded
	 * state.
	 */
	private boolean adReady;
	/**
	 * Counts banner load failures since adapterInit; once the count exceeds attempts, the adapter
	 * is disabled.
	 */
	private int bannerErrors;
	/**
	 * Points back to this adapter so the anonymous banner listener can pass it to the tier.
	 */
	private MWFANAdapter instance;
	/**
	 * Set when a rewarded video completes before it is closed, so that onRewardedVideoClosed
	 * credits it after the dismissal.
	 */
	private boolean needReward;
	
	@Override
	public void onInitialized(AudienceNetworkAds.InitResult initResult) {
	}
	
	@Override
	public void adapterInit(JSONObject config)
	{
		netName = "FAN";
		instance = this;
		bannerErrors = 0;

		if (Build.VERSION.SDK_INT < 15) {
			unusable = true;
			return;
		}

		if (!controller.supportV4) {
			unusable = true;
			controller.logConfigError("Source=" + this.sourceName + "disabled, android support v4 is missing ");
			return;
		}

		if (!controller.supportV7Recycler) {
			unusable = true;
			controller.logConfigError("Source=" + this.sourceName + "disabled, android support recyclerview missing ");
			return;
		}
		
		// A version other than the expected one is only logged; the adapter stays usable.
		if (!getSDKVersion().equals("6.7.0")) {
			controller.logConfigError("Source=" + sourceName + ", sdk version mismatch " + getSDKVersion());
		}
		
		checkUnity();
	}
	
	@Override
	public void expireAd()
	{
		log("expireAd");
		// Dropping the interstitial makes startNet or request build a new one.
		ad = null;
		adExpired();
	}
	
	@Override
	public boolean startNet()
	{
		// If the SDK changes the process-wide default handler during the calls below, the handler
		// seen on entry is restored afterwards.
		Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

		if (!started) {
			started = true;

			String ps = controller.getCCPAPrivacyString();
			// A four-character privacy string whose third character is 'Y' sets the
			// data-processing options passed below; any other value passes an empty list.
			if (ps != null && ps.length() == 4 && ps.charAt(2) == 'Y') {
				AdSettings.setDataProcessingOptions(new String[] { "LDU" },1,1000);
			} else {
				AdSettings.setDataProcessingOptions( new String[] { } );
			}

			if (!AudienceNetworkAds.isInitialized(activity)) {
				AudienceNetworkAds
						.buildInitSettings(activity)
						.withInitListener(this)
						.initialize();
			}
		}

		if (ad == null) {
			ad = new InterstitialAd(activity, netID);
		}

		if (defaultExceptionHandler != Thread.getDefaultUncaughtExceptionHandler()) {
			log("restoring default exception handler");
			Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
		}

		return true;
	}
	
	@Override
	public String getSDKVersion()
	{
		try {
			Class<?> BuildConfig = Class.forName("com.facebook.ads.BuildConfig");
			Field f = BuildConfig.getField("VERSION_NAME");
			return (String) f.get(BuildConfig);
		} catch (Throwable e) {
			return "Unknown";
		}
	}
	
	@Override
	public boolean supportsBanners()
	{
		return true;
	}
	
	@Override
	public boolean request()
	{
		Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

		if (rewarded) {
			if (rad == null) {
				rad = new RewardedVideoAd(activity, netID);
			}
			// The load result comes back through onAdLoaded or onError on this adapter.
			rad.loadAd(rad.buildLoadAdConfig().withAdListener(this).build());

		} else {
			if (ad == null) {
				ad = new InterstitialAd(activity, netID);
			}
			ad.loadAd(ad.buildLoadAdConfig().withAdListener(this).build());
		}

		if (defaultExceptionHandler != Thread.getDefaultUncaughtExceptionHandler()) {
			log("restoring default exception handler");
			Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
		}

		return true;
	}
	
	@Override
	public boolean isAdReady()
	{
		// Checked first, so an ad that was already shown is not reported ready until a new load
		// succeeds.
		if (!adReady)
			return false;
		
		try {
			if (rewarded) {
				if (rad == null)
					return false;
	
				return rad.isAdLoaded();
	
			} else {
				if (ad == null)
					return false;
	
				// An invalidated interstitial is expired, so the next request builds a fresh one.
				if (ad.isAdInvalidated()) {
					log("ad is no longer valid");
					expireAd();
					return false;
				}
	
				return ad.isAdLoaded();
			}
		} catch (Throwable e) {
			return false;
		}
	}
	
	@Override
	public boolean display()
	{
		if (!isAdReady())
			return false;

		controller.setNoStartStop();
		// Cleared before showing, so even a failed show below leaves the adapter not ready until
		// the next load.
		adReady = false;
		if (rewarded) {
			needReward = false;
			rad.show();
		} else {
			controller.silenceForDSP(netName, null);
			if (!ad.show()) {
				log("show returned false");
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public void onError(Ad ad, AdError error)
	{
		// Stores the SDK's message in requestErrorMsg before reporting the failure.
		requestErrorMsg = error.getErrorMessage();
		requestError();
	}
	
	@Override
	public void onAdLoaded(Ad ad) {
		adReady = true;
		requestSuccess();
	}

	@Override
	public void onAdClicked(Ad ad) {
		reportClick();
	}

	@Override
	public void onInterstitialDisplayed(Ad ad) {
		log("onInterstitialDisplayed");
	}

	@Override
	public void onInterstitialDismissed(Ad ad) {
		adDismissed();
	}

	@Override
	public void onLoggingImpression(Ad ad) {
		log("onLoggingImpression");
	}

	@Override
	public void onRewardedVideoCompleted() {
		log("onRewardedVideoCompleted");
		// dismissed is inherited. If the close has already arrived, the reward is credited now;
		// otherwise it waits for onRewardedVideoClosed. Example: complete then close sets
		// needReward, so the close reports adDismissed followed by adRewarded.
		if (dismissed) {
			adRewarded();
		} else {
			needReward = true;
		}
	}

	@Override
	public void onRewardedVideoClosed() {
		log("onRewardedVideoClosed");
		adDismissed();
		if (needReward) {
			adRewarded();
		}
	}
	
	@Override
	public View getBannerView()
	{
		// Moves the loaded banner to displayView and clears bannerView, so clearBanner destroys
		// the shown view and a later getBanner builds a new one.
		displayTime = System.currentTimeMillis();
		displayView = bannerView;
		bannerView = null;
		return displayView;
	}
	
	@Override
	public boolean getBanner(final Activity activity)
	{
		try
		{
			log("getBanner");

			try {
				// Off the main thread the call is only logged as a critical error and still goes
				// ahead.
				if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
					controller.logCriticalError("getBanner should be called on main thread", null);
				}
			} catch (Throwable t) {
				// ignored
			}
			requestStartTime = System.currentTimeMillis();

			// Tablets get the 90-high banner size; other devices get the 50-high one.
			if (MWAdNetController.tablet)
				bannerView = new AdView(activity, netID, AdSize.BANNER_HEIGHT_90);
			else
				bannerView = new AdView(activity, netID, AdSize.BANNER_HEIGHT_50);

			AdListener listener = new AdListener()
			{	
				@Override
				public void onError(Ad bannerAd, AdError error)
				{	
					try
					{
						if (error != null) {
							log("onError: " + error.getErrorMessage());
						} else {
							log("onError");
						}
						responseTime = System.currentTimeMillis() - requestStartTime;
						bannerErrors++;
						// Example: with attempts 3, the fourth failure disables the adapter; the
						// tier is still told of every failure.
						if (bannerErrors > attempts) {
							disableAdapter();
						}
						if (activeTier != null) {
							activeTier.bannerLoadFailed(instance);
						}	
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				
				@Override
				public void onAdLoaded(Ad bannerAd)
				{	
					try
					{
						log("onAdLoaded");
						responseTime = System.currentTimeMillis() - requestStartTime;
						if (activeTier != null) {
							activeTier.bannerLoaded(instance);
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				
				@Override
				public void onAdClicked(Ad bannerAd)
				{	
					// Banner clicks only set the clicked flag here; they do not call reportClick.
					clicked = true;
				}

				@Override
				public void onLoggingImpression(Ad bannerAd)
				{
					log("onLoggingImpression");
				}
			};
			bannerView.loadAd(bannerView.buildLoadAdConfig().withAdListener(listener).build());

			return true;
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}
	
	@Override
	public void clearBanner()
	{	
		try
		{
			log("clearBanner");

			// Only a banner handed out by getBannerView is cleared: it is detached from its
			// parent, destroyed, and its dismissal reported through adDisplayEvent.
			if (displayView != null)
			{
				ViewGroup parent = (ViewGroup) displayView.getParent();
				if (parent != null)
					parent.removeView(displayView);
				displayView.destroy();
				displayView = null;
				dismissTime = System.currentTimeMillis();
				controller.adDisplayEvent(this);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			// Set to null even on failure, so a later clearBanner does not retry the same view.
			displayView = null;
		}
	}
	
	@Override
	public boolean doesNotifyOfReward() {
		return true;
	}
	
	@Override
	public int getAdExpirationTime() {
		return 50;
	}
}
