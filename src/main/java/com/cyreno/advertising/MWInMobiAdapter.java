/*
 * Connects the InMobi SDK's interstitial and banner ads to the MWAdNetAdapter contract.
 * adapterInit checks the config: a numeric zone ID for the placement, one account ID shared by all
 * instances, and API level 15 or higher. startNet then initializes the SDK once per process with a
 * GDPR consent object. Because the SDK may replace the process's uncaught-exception handler,
 * startNet restores the earlier handler, either at once or after a delay. Each request builds and
 * loads a fresh interstitial whose listener records the creative ID and bid price. Banners flow
 * from getBanner (load) to getBannerView (hand-off) to clearBanner (removal).
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// This class implements the InMobi ad network adapter.

public class MWInMobiAdapter extends MWAdNetAdapter {
	
	/**
	 * Static, so the SDK is initialized once per process however many adapters exist; it is set
	 * before init, so later startNet calls skip straight to returning true.
	 */
	static boolean started;
	
	/**
	 * Captured just before InMobiSdk.init so it can be put back if the SDK installs its own
	 * handler.
	 */
	Thread.UncaughtExceptionHandler defaultExceptionHandler;

	// Restores the default exception handler if the SDK replaced it
	private Runnable ProtectCrashesTask = new Runnable() {
		
		public void run() {
			try {
				// Drops any further pending posts of this task; a failure here is ignored so the
				// restore check still runs.
				controller.getHandler().removeCallbacks(ProtectCrashesTask);
			} catch (Throwable e) {
			}
			// Restores only when a handler was captured and a different one is now installed; if
			// none was captured, nothing is done.
			if (defaultExceptionHandler != null && defaultExceptionHandler != Thread.getDefaultUncaughtExceptionHandler()) {
				log("restoring default exception handler");
				Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
			}
		}
	};
	
	/**
	 * Current interstitial, replaced by every request and cleared by expireAd, so isAdReady
	 * depends on it.
	 */
	InMobiInterstitial ad;
	/**
	 * Lets the anonymous banner listener pass the adapter itself to the tier, since this inside
	 * the listener is the listener.
	 */
	private MWInMobiAdapter instance;
	/**
	 * Banner handed out by getBannerView and currently shown, until clearBanner removes it.
	 */
	private InMobiBanner displayView;
	/**
	 * Banner loading or loaded but not yet handed out; getBannerView moves it to displayView.
	 */
	private InMobiBanner bannerView;
	
	/**
	 * Static and first-come: the first adapter to initialize sets it, and later adapters must
	 * match it.
	 */
	public static String accountID;
	long placementID;
	double adPrice;
	boolean havePrice;
	/**
	 * Counts banner load failures; nothing in this class resets it.
	 */
	int bannerErrors;
	
	InterstitialAdEventListener mInterstitialAdEventListener = new InterstitialAdEventListener() {
		
	    @Override
	    public void onAdLoadSucceeded(InMobiInterstitial ad) {
	        log("onInterstitialLoaded");
            adID = ad.getCreativeId();
            if (adID == null) {
                log("adID = null");
            }
            else {
                log("adID = " + adID);
            }
            try {
            	JSONObject o = ad.getAdMetaInfo();
            	if (o != null) {
            		log("meta=" + o.toString());
            		// getString throws if bidValue is absent, and parseDouble throws on
            		// non-numeric text; both land in the catch with havePrice left false. For
            		// example, "bidValue":"1.25" gives adPrice 1.25.
            		String p = o.getString("bidValue");
            		if (p != null) {
            			adPrice = Double.parseDouble(p);
            			havePrice = true;
            		}
            	}
            }
            catch (Throwable e) {
            	e.printStackTrace();
            }
            // Success is reported even when the price could not be read.
            requestSuccess();
	    }
	    
	    @Override
	    public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status) {
	    	log("onAdLoadFailed: " + status.getMessage());
	        requestError();
	    }
	    
	    @Override
	    public void onAdDisplayFailed(InMobiInterstitial ad) {
	        log("onAdDisplayFailed"); 
	        // A failed display is reported as a dismissal, then the adapter is disabled.
	        adDismissed();
	        disableAdapter();
	    }
	    
	    @Override
	    public void onAdClicked(InMobiInterstitial ad, Map<Object, Object> params) {
	    	reportClick();
	     }
	    
	    @Override
	    public void onAdDismissed(InMobiInterstitial ad) {
	    	log("onInterstitialDismissed");
	    	adDismissed();
	    }
    };

    @Override
    public void adapterInit(JSONObject config) {
    	netName = "InMobi";
    	instance = this;
    	if (accountID == null) {
    		accountID = netID;
    	}
    	// Without a zone ID there is no placement to load, so the adapter is marked unusable.
    	if (zoneID == null) {
    		unusable = true;
    		controller.logConfigError("zoneid missing source=" + sourceName);
    		return;
    	}
        try {
            // The placement must parse as a long, e.g. "1234567890"; anything else makes the
            // adapter unusable.
            placementID = Long.parseLong(zoneID);
        }
        catch (Throwable e) {
        	unusable = true;
        	controller.logConfigError("zoneid must be a number source=" + sourceName);
        	return;
        }
        // Check netID (accountID) because it is initialized on a first-come basis
    	if (!accountID.equals(netID)) {
    		controller.logConfigError("multiple netid values for " + netName + " detected source=" + sourceName);
    		unusable = true;
    		return;
    	} 
		// Below API level 15 the adapter is marked unusable without logging a config error.
		if (Build.VERSION.SDK_INT < 15) {
			unusable = true;
			return;
		}
        checkUnity();
	}
	    
    @Override
    public void expireAd() {
    	log("expireAd");
    	// Dropping the interstitial makes isAdReady return false until the next request.
    	ad = null;
    	adExpired();
	}
    
    @Override
    public void addInfoToEvent(HashMap<String, Object> customInfo) {
    	// The price is added only after a load whose metadata held a readable bidValue; request
    	// resets the flag.
    	if (havePrice) {
			customInfo.put("price", String.valueOf(adPrice));
		}
	}
    
    @Override
	public double getAdPrice() {
		if (havePrice) {
			return adPrice;
		}
		else {
			return super.getAdPrice();
		}
	}
    
    @Override
    public String getSDKVersion() {
    	return InMobiSdk.getVersion();
    }
    
    @Override
    public void revokeConsent() {
    	// Re-sends consent as unavailable while keeping the current gdpr flag; any exception is
    	// swallowed.
    	try {
    		JSONObject consentObject = new JSONObject();
    		if (controller.subjectToGDPR) {
    			consentObject.put("gdpr", "1");
    		}
    		else {
    			consentObject.put("gdpr", "0");
    		}
    		consentObject.put("gdpr_consent_available", false);
    		InMobiSdk.updateGDPRConsent(consentObject);
    	}
    	catch(Throwable ignore) {
    	}
    }
    
    @Override
    public boolean startNet() {
    	if (!started) {
    		started = true;
    		// Read before init so the handler in place before the SDK starts can be compared and
    		// restored.
    		defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    		JSONObject consentObject = null;
    		try {
    			consentObject = new JSONObject();
    			// gdpr_consent_available is included only for users subject to GDPR; the gdpr flag
    			// is always set.
    			if (controller.subjectToGDPR) {
    				if (controller.consentObtained) {
    					consentObject.put("gdpr_consent_available", true);
    				}
    				else {
    					consentObject.put("gdpr_consent_available", false);
    				}
    			}
	    		if (controller.subjectToGDPR) {
	    			consentObject.put("gdpr", "1");
	    		}
	    		else {
	    			consentObject.put("gdpr", "0");
	    		}
    		}
    		catch(Throwable e) {
    			controller.logCriticalError("exception with InMobi consent object", e);
    			// A failed consent object is replaced by null, and init still runs with it.
    			consentObject = null;
    		}
    		InMobiSdk.init(activity, netID, consentObject);
    		log("InMobi initialized");
    		// If the handler is unchanged right after init, or none was captured, a check is
    		// scheduled for 1000 ms later in case the SDK swaps it afterwards; otherwise it is
    		// restored at once.
    		if (defaultExceptionHandler == null || defaultExceptionHandler == Thread.getDefaultUncaughtExceptionHandler()) {
    			controller.getHandler().postDelayed(ProtectCrashesTask, 1000);
    		}
    		else {
    			log("restoring default exception handler");
    			Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
    		}
    	}
        return true;
	}

	@Override
    public boolean request() {
        // Reset so the previous ad's price cannot leak into this request.
        havePrice = false;
        controller.updateSounds();
        // Only mutes here; display sets the mute state both ways right before showing.
        if (!controller.sounds) {
        	InMobiSdk.setApplicationMuted(true);
        }
        // A new interstitial on every request; the previous one is simply released.
        ad = new InMobiInterstitial(activity, placementID, mInterstitialAdEventListener);
        ad.load();
		return true;
	}
	
	@Override
	public boolean isAdReady() {
        
		if (ad != null) {
			try {
				// An exception from isReady counts as not ready.
				return ad.isReady();
			}
			catch (Throwable e) {
				return false;
			}
		}
		else { 
			return false;
		}
	}

	@Override	
	public boolean display() {
		log("display");
		if (isAdReady() == false) {
			log("Ad not ready");
			return false;
		}
		if (!rewarded) {
			controller.silenceForDSP(netName, null);
		}
    	controller.setNoStartStop();
    	// Thread IDs decide whether show can run here or must be posted to the UI thread.
    	if (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId()) {
    		if (controller.sounds) {
        		InMobiSdk.setApplicationMuted(false);
        	}
        	else {
        		InMobiSdk.setApplicationMuted(true);
        	}
        	ad.show();
		}
		else {
			log("not on main thread");
	        // The method returns true before the posted show has actually run.
	        activity.runOnUiThread(new Runnable() {
		        	public void run() {
						if (controller.sounds) {
			        		InMobiSdk.setApplicationMuted(false);
			        	}
			        	else {
			        		InMobiSdk.setApplicationMuted(true);
			        	}
		        		ad.show();
		        	}
	        });
		}
		return true;
	}

	@Override
	public boolean supportsBanners() {
		return true;
	}
	
	@Override
	public boolean supportsBidder() {
		return true;
	}

	@Override
	public int getAdExpirationTime() {
		return 55;
	}
    
    @Override
    public View getBannerView() {
    	// Hands ownership to the caller; bannerView is nulled, so a second call returns null until
    	// getBanner loads another.
    	displayTime = System.currentTimeMillis();
    	displayView = bannerView;
    	bannerView = null;
    	return displayView;
    }
    
    @Override
	public void clearBanner() {
    	try {
	    	log("clearBanner");
	    	// Only a handed-out banner is cleared, so repeated calls do nothing.
	    	if (displayView != null) {
	    		ViewGroup parent = (ViewGroup) displayView.getParent();
	    		if (parent != null) {
	    			parent.removeView(displayView);
	    		}
	            // Detaching the listener keeps late SDK callbacks off this adapter.
	            displayView.setListener(null);
	            displayView = null;
	            dismissTime = System.currentTimeMillis();
	            controller.adDisplayEvent(this);
	    	}
    	}
    	catch (Throwable e) {
    		e.printStackTrace();
    		// Even on failure the reference is dropped so a later clear does not retry the same
    		// view.
    		displayView = null;
    	}
    }
    
    private int toPixelUnits(int dipUnit) {
        float density = activity.getResources().getDisplayMetrics().density;
        // Converts dp to pixels: 320 dp at density 2.0 gives 640 px, and 50 dp at 1.5 gives 75 px.
        return Math.round((float)dipUnit * density);
    }
    
    private void setBannerLayoutParams(int width, int height) {
        width = toPixelUnits(width);
        height = toPixelUnits(height);
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,height);

    	// Pins the banner to the bottom centre of a RelativeLayout parent.
    	params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	params.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	bannerView.setLayoutParams(params);
    }
    

    
    @Override
	public boolean getBanner(Activity activity) {
        try {
        	log("getBanner");
        	try {
        		// The wrong thread is only logged; the banner is still built here.
        		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
        			controller.logCriticalError("getBanner should be called on main thread", null);
        		}
        	}
        	catch (Throwable ignore) {
        	}
        	requestStartTime = System.currentTimeMillis();
        	
			// Uses the adapter's activity field, not the activity passed in.
			bannerView = new InMobiBanner(this.activity, placementID);

			// Tablets get a 728x90 dp banner, others 320x50 dp.
			if (MWAdNetController.tablet) {
	        	setBannerLayoutParams(728,90);
	        }
	        else {
	        	setBannerLayoutParams(320,50);
	        }
	        
	        bannerView.setListener(new BannerAdEventListener() {
	            @Override
	            public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
                    try {
                    	super.onAdLoadSucceeded(inMobiBanner);
                            log("onAdLoadSucceeded");
                            // Response time runs from requestStartTime, set in getBanner.
                            responseTime = System.currentTimeMillis() - requestStartTime;
                            if (activeTier != null) {
                            	activeTier.bannerLoaded(instance);
                            }
                    }
                    catch (Throwable e) {
                    	e.printStackTrace();
                    }
	            }

	            @Override
	            public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
                    try {
                    	super.onAdLoadFailed(inMobiBanner, inMobiAdRequestStatus);
                            log("onAdLoadFailed: " + inMobiAdRequestStatus.getMessage());
                            responseTime = System.currentTimeMillis() - requestStartTime;
                            bannerErrors++;
                            // The adapter is disabled once failures exceed attempts (with attempts
                            // 3, on the fourth failure), and the tier is still told of the
                            // failure.
                            if (bannerErrors > attempts) {
                            	disableAdapter();
                            }
                            if (activeTier != null) {
                            	activeTier.bannerLoadFailed(instance);
                            }
                    }
                    catch (Throwable e) {
                    	e.printStackTrace();
                    }
	            }
	            
	            @Override
	            public void onAdClicked(InMobiBanner inMobiBanner, Map<Object, Object> clickParameters) {
                    try {
                    	super.onAdClicked(inMobiBanner, clickParameters);
                    	// Marks a click; no report is sent from here.
                    	clicked = true;
                    }
                    catch (Throwable e) {
                    }
	            }
	   
	            @Override
	            public void onAdDisplayed(InMobiBanner inMobiBanner) {
                    try {
                    	super.onAdDisplayed(inMobiBanner);
                    }
                    catch (Throwable e) {
                    }
	            }
	   
	            @Override
	            public void onAdDismissed(InMobiBanner inMobiBanner) {
                    try {
                    	super.onAdDismissed(inMobiBanner);
                    }
                    catch (Throwable e) {
                    }
	            }
	   
	            @Override
	            public void onUserLeftApplication(InMobiBanner inMobiBanner) {
                    try {
                    	super.onUserLeftApplication(inMobiBanner);
                    }
                    catch (Throwable e) {
                    }
	            }

	            @Override
	            public void onRewardsUnlocked(InMobiBanner inMobiBanner, Map<Object, Object> rewardParams) {
                    try {
                    	super.onRewardsUnlocked(inMobiBanner, rewardParams);
                    }
                    catch (Throwable e) {
                    }
	            }
	        });
        
	        // Loading is asynchronous, and the result arrives through the listener above.
	        bannerView.load();
        	return true;
        }
        catch (Throwable e) {
        	e.printStackTrace();
        	// Any exception while building the banner makes the request fail without a callback.
        	return false;
        }
	}
}
