/*
 * Adapts the Google Mobile Ads SDK to the MWAdNetAdapter contract. It serves either rewarded video
 * or interstitial ads, chosen by the inherited rewarded flag, and it also serves banners.
 * adapterInit reads the config and startNet initializes the SDK and builds the ad object. request
 * then loads the ad on the UI thread, and the two listener classes report load, close and reward
 * events back through requestSuccess, requestError, adDismissed and adRewarded. adReady mirrors
 * the last load callback. Banners use their own views: getBanner loads bannerView, getBannerView
 * hands it over as displayView, and clearBanner destroys it.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.json.JSONObject;

public class MWAdMobAdapter extends MWAdNetAdapter {
	
	private InterstitialAd ad;
	private	boolean			adReady;
	private	boolean			adShowing;
	private AdRequest			adRequest;
	private AdView bannerView;
	private AdView displayView;
	private int bannerErrors;
	private MWAdNetAdapter instance;
	private RewardedVideoAd rewardedAd;
	private boolean	rewardDismissed;
	private boolean	needReward;
	private String appID;
	/**
	 * Static, so it is shared by every instance and MobileAds.initialize runs only for the first
	 * adapter whose startNet is called.
	 */
	private static boolean started = false;

	@Override
	public void adapterInit(JSONObject adNetConfig) {
		netName = "AdMob";
		instance = this;
		bannerErrors = 0;
		// A netID that is neither 38 characters long nor begins with "/" only logs a config error;
		// initialization carries on.
		if (netID.length() != 38 && !netID.startsWith("/")) {
			controller.logConfigError("netid may be the wrong length source: " + sourceName);
		}
		try {
			// A missing or unreadable "appid" leaves appID null, which makes startNet use the
			// initialize overload without an app ID.
			appID = adNetConfig.getString("appid");
		} catch (Throwable e) {
			appID = null;
		}
	}

	@Override
	public String getSDKVersion() {
		try {
			PackageManager manager = activity.getPackageManager();
			// Reports the version name of the installed Google Play services package; any lookup
			// failure returns "error".
			PackageInfo info = manager.getPackageInfo("com.google.android.gms", 0);
			return info.versionName;
		} catch (Throwable e) {
			return "error";
		}
	}

	@Override
	public boolean startNet() {
		if (!started) {
			started = true;
			if (appID != null) {
				log("appid=" + appID);
				MobileAds.initialize(activity, appID);
			} else {
				MobileAds.initialize(activity);
			}
		}
		// Only one of rewardedAd or ad is created per instance, and later methods branch on the
		// same flag, so the other one stays null.
		if (rewarded) {
			rewardedAd = MobileAds.getRewardedVideoAdInstance(activity);
			rewardedAd.setRewardedVideoAdListener(new rewardDelegate());
		} else {
			ad = new InterstitialAd(activity);
			ad.setAdUnitId(netID);
            ad.setAdListener(new admobDelegate());
		}
		return true;
	}
	
	/**
	 * Must run on the UI thread, which request arranges. It clears adReady, so isAdReady called
	 * off the main thread reports false until a load callback sets it again.
	 */
	private boolean realRequest() {
		adReady = false;
		controller.updateSounds();
		// Only mutes here; unmuting when sounds are on happens just before an interstitial is
		// shown.
		if (this.controller.sounds == false) {
			MobileAds.setAppMuted(true);
		}
		// When the user is subject to GDPR and consent is missing, the "npa"="1" extra asks AdMob
		// for non-personalized ads.
		if (controller.subjectToGDPR && !controller.consentObtained) {
			// Pass non-personalized flag
			Bundle extras = new Bundle();
			extras.putString("npa", "1");
			adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
		} else {
			adRequest = new AdRequest.Builder().build();		
		}
		if (rewarded) {
			rewardedAd.loadAd(netID, adRequest);
		} else {
            ad.loadAd(adRequest);
		}
		return true;
	}
	
	@Override
	public boolean request() {
		adReady = false;
		// On the main thread the result of realRequest is returned directly. Otherwise the load is
		// posted and true is returned at once, and an exception is reported later through
		// requestError and disableAdapter.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			return realRequest();
		} else {
			activity.runOnUiThread(new Runnable() {
				public void run () {
					try {
						realRequest();
					} catch (Throwable e) {
						controller.logCriticalError("* exception in request for " + netName, e);
						// treat exception in request as an error
						requestError();
						disableAdapter();
					}
				}
			});
		}
		return true;
	}
	
	@Override
	public boolean isAdReady() {
		
		// Returns false before startNet has created the matching ad object.
		if (rewarded) {
			if (rewardedAd == null) {
				return false;
			}
		} else {
			if (ad == null) {
				return false;
			}
		}
		try {
			// The SDK's isLoaded is only queried on the main thread. On other threads, or if the
			// query throws, the cached adReady set by the listeners is returned.
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				if (rewarded) {
					return rewardedAd.isLoaded();
				} else {
					return ad.isLoaded();
				}
			}
		} catch (Throwable e) {
		}
		return adReady;
	}
	
	private void displayOnUIThread() {
		activity.runOnUiThread(new Runnable() {
			public void run () {
				try {
					adShowing = true;
					if (rewarded) {
						rewardedAd.show();
					} else {
						controller.silenceForDSP(netName, null);
						if (controller.sounds) {
							MobileAds.setAppMuted(false);
						} else {
							MobileAds.setAppMuted(true);
						}
						ad.show();
					}
				} catch (Throwable e) {
					controller.logCriticalError("Exception showing AdMob", e);
				}
			}
		});
	}
	
	@Override
	public boolean display() {
		if (!isAdReady()) {
			return false;
		}
		// Resets the reward handshake flags so the close and reward order of a previous ad cannot
		// carry into this one.
		adReady = false;
		rewardDismissed = false;
		needReward = false;
		controller.setNoStartStop();
		// Same show sequence as displayOnUIThread; the interstitial path applies the controller's
		// current sound setting to the SDK mute flag just before show.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			adShowing = true;
			if (rewarded) {
				rewardedAd.show();
			} else {
				controller.silenceForDSP(netName, null);
				if (controller.sounds) {
					MobileAds.setAppMuted(false);
				} else {
					MobileAds.setAppMuted(true);
				}
				ad.show();
			}
		} else {
			displayOnUIThread();
		}
		return true;
	}
	
	@Override
	public boolean supportsBanners() {
		return true;
	}
	
	@Override
	public View getBannerView() {
		// Hands the loaded banner over to the caller. Nulling bannerView keeps the next getBanner
		// from destroying the view now on screen; clearBanner destroys it later through
		// displayView.
		displayTime = System.currentTimeMillis();
		displayView = bannerView;
		bannerView = null;
		return displayView;
	}

	@Override
	public boolean getBanner(Activity activity) {
		try {
			log("getBanner");
			try {
 				if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
 					controller.logCriticalError("getBanner should be called on main thread", null);
 				}
			} catch (Throwable e) {
			}
			requestStartTime = System.currentTimeMillis();

			// A previously loaded banner that was never claimed by getBannerView is destroyed
			// before being replaced.
			if (bannerView != null)
				bannerView.destroy();
			bannerView = new AdView(activity);
			// Tablets get the leaderboard size, other devices the standard banner size.
			if (MWAdNetController.tablet) {
				bannerView.setAdSize(AdSize.LEADERBOARD);
			} else {
				bannerView.setAdSize(AdSize.BANNER);
			}			
			bannerView.setAdUnitId(netID);
			bannerView.setAdListener(new AdListener() {
				@Override
                public void onAdLoaded() {
					try {
						log("onAdLoaded");
						responseTime = System.currentTimeMillis() - requestStartTime;
						// activeTier can be null, in which case the load result is only timed and
						// not forwarded.
						if (activeTier != null) {
							activeTier.bannerLoaded(instance);
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				@Override
                public void onAdFailedToLoad(int errorCode) {
					try {
						log("onAdFailedToLoad " + errorCode);
						responseTime = System.currentTimeMillis() - requestStartTime;
						// bannerErrors is only reset in adapterInit, so failures add up across
						// getBanner calls; with attempts 3, the fourth failure disables the
						// adapter.
						bannerErrors++;
						if (bannerErrors > attempts) {
							disableAdapter();
						}
						if (activeTier != null) {
							activeTier.bannerLoadFailed(instance);
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onAdOpened() {
				}
				@Override
				public void onAdClosed() {
				}
				@Override
				public void onAdLeftApplication() {
					clicked = true;
				}
				@Override
				public void onAdClicked() {
					clicked = true;
				}
			});
			AdRequest adRequest;
			if (controller.subjectToGDPR && !controller.consentObtained) {
				// Pass non-personalized flag
				Bundle extras = new Bundle();
				extras.putString("npa", "1");
				adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
			} else {
				adRequest = new AdRequest.Builder().build();
			}
			bannerView.loadAd(adRequest);
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	@Override
	public void clearBanner() {
		try {
			log("clearBanner");
			if (displayView != null) {
				ViewParent parent = displayView.getParent();
				// The view is detached from its parent before it is destroyed. dismissTime and
				// adDisplayEvent are only recorded when a banner was actually handed out.
				if (parent != null) ((ViewGroup)parent).removeView(displayView);
				displayView.setAdListener(null);
				displayView.destroy();
				displayView = null;
				dismissTime = System.currentTimeMillis();
				controller.adDisplayEvent(this);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			// Drops the reference even on failure, so a later clearBanner does nothing.
			displayView = null;
		}
	}
	
	@Override
	public boolean doesNotifyOfReward() {
		return true;
	}
	
	/**
	 * Listener for the rewarded video object; it sets adReady on load and reports load results to
	 * the base class.
	 */
	private class rewardDelegate implements RewardedVideoAdListener {

		// onRewarded can be called before or after onRewardedVideoAdClosed.
		// Since we won't use the reward until the dialog is closed, we use rewardDismissed to decide which of these
		// events is second and needs to call adRewarded()
		
		@Override
		public void onRewardedVideoAdLoaded() {
			log("onRewardedVideoAdLoaded");
			adReady = true;
			requestSuccess();		
		}

		@Override
		public void onRewardedVideoAdOpened() {			
		}

		@Override
		public void onRewardedVideoStarted() {
			
		}

		@Override
		public void onRewardedVideoAdClosed() {
			// see if we have been rewarded
			adShowing = false;
			// Dismissal is always reported before any reward. Example: onRewarded then close gives
			// needReward=true and then adRewarded on close. Close then onRewarded gives
			// rewardDismissed=true and then adRewarded in onRewarded.
			adDismissed();
			if (rewarded) {
				if (needReward) {
					adRewarded();
				} else {
					rewardDismissed = true;
				}
			}
		}

		@Override
		public void onRewarded(RewardItem reward) {
			if (rewarded) {
				if (rewardDismissed) {
					adRewarded();
				} else {
					needReward = true;
				}
			}
		}

		@Override
		public void onRewardedVideoAdLeftApplication() {
		}
		@Override
		public void onRewardedVideoAdFailedToLoad(int errorCode) {
			log("onRewardedVideoAdFailedToLoad " + errorCode);
			requestError();	
		}
		@Override
		public void onRewardedVideoCompleted() {			
		}
	}
	
	/**
	 * Interstitial listener: leaving the application counts as a click through reportClick, and a
	 * load failure clears adReady before reporting the error.
	 */
	private class admobDelegate extends AdListener {
        @Override
        public void onAdLeftApplication() {
			reportClick();
        }

        @Override
        public void onAdClosed() {
			adShowing = false;
			adDismissed();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
			log("onAdFailedToLoad " + errorCode);
			adReady = false;
			requestError();
        }

        @Override
        public void onAdLoaded() {
			log("onAdLoaded");
			adReady = true;
			requestSuccess();
        }

        @Override
        public void onAdOpened() {
        }
	}
}
