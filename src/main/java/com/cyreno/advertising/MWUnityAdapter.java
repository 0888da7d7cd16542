/*
 * Connects the Unity Ads SDK to the MWAdNetAdapter framework for full-screen and banner ads. The
 * SDK is started only once per process, and some state is static and shared by every instance:
 * whether it started, whether any placement has become ready (fetched), whether an ad is showing,
 * and the noLoad mode. SDK callbacks arrive at whichever instance registered as listener and are
 * forwarded through the zones map to the adapter that owns the placement. A full-screen request
 * either calls UnityAds.load or, in noLoad mode, polls readiness later through requestTask.
 * Banners go from getBanner to bannerView, then to displayView in getBannerView, and are destroyed
 * in clearBanner.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.util.HashMap;

import org.json.JSONObject;

public class MWUnityAdapter extends MWAdNetAdapter implements IUnityAdsListener, IUnityAdsShowListener, 
BannerView.IListener
{
	/**
	 * Zone ID to adapter, filled in adapterInit; the callbacks use it to hand a placement's events
	 * to the adapter that owns it.
	 */
	private static HashMap<String, MWUnityAdapter> zones = new HashMap<String, MWUnityAdapter>();
	private static boolean started = false;
	private static boolean displaying = false;
	/**
	 * Set by a ready callback for any placement, and nothing in this class clears it.
	 */
	private static boolean fetched = false;
	private static boolean noLoad = false;
	/**
	 * bannerView holds a banner that is loading or loaded but not yet handed out; displayView
	 * holds the one given to the caller.
	 */
	private BannerView bannerView;
	private BannerView displayView;
	private int bannerErrors = 0;
	/**
	 * True while a request made before the SDK started waits on the long 30 s timer, so
	 * onUnityAdsReady can cut that wait short.
	 */
	private boolean requestWaiting;
	
	@Override
	public void adapterInit(JSONObject json)
	{
		netName = "Unity";
		
		try {
    		if (json.getInt("noload") == 1)
    			noLoad = true;
    	} catch (Throwable t) {
    		//noop
    	}
		
		// noload is forced on regardless of the config value
		noLoad = true;

		// Below API 19 the adapter is marked unusable and the SDK is never touched.
		if (Build.VERSION.SDK_INT < 19)
		{
			unusable = true;
			return;
		}

		if (!UnityAds.isSupported())
		{
			unusable = true;
			log("Unity ads not supported on device");
			return;
		}
			
		// A version mismatch is only logged; the adapter stays usable.
		if (!getSDKVersion().equals("3.7.5"))
			controller.logConfigError("Source=" + sourceName + ", sdk version mismatch:" + getSDKVersion());
		if (zoneID != null && zoneID.length() > 0)
		{
			zones.put(zoneID, this);
			log("zoneID=" + zoneID);
			checkUnity();
		}
		else
		{
			controller.logConfigError("Source=" + sourceName + ", missing zoneid.");
			unusable = true;
		}		
	}

	@Override
	public String getSDKVersion()
	{
		return UnityAds.getVersion();
	}

	@Override
	public void revokeConsent()
	{
		MetaData metaData = new MetaData(activity);

		if  (controller.subjectToGDPR)
		{
			metaData.set("gdpr.consent", false);
			metaData.commit();
		}

		String ccpaString = controller.getCCPAPrivacyString();
		// The third character of a four-character CCPA string is the opt-out flag, so "1YYN"
		// writes privacy.consent=false.
		if ((ccpaString != null) && (ccpaString.length() == 4) && ccpaString.charAt(2) == 'Y')
		{
			metaData.set("privacy.consent", false);
			metaData.commit();
		}
	}
	
	public boolean startNet()
	{
		// With bidding on, this adapter is not started. In noLoad mode, starting the SDK is put
		// off until the first request unless this adapter serves banners.
		if (controller.unityBidding)
    		return false;

    	if (banners || !noLoad)
      		realStartNet();
    		
    	return true;
    }

	private void realStartNet()
	{
    	if (!started)
		{
    		started = true;

			// A GDPR user without consent falls through to the CCPA branch, so no gdpr.consent
			// value is written at start.
			if (controller.subjectToGDPR && controller.consentObtained)
			{
				MetaData metaData = new MetaData(activity);
				metaData.set("gdpr.consent", true);
				metaData.commit();
			}
			else
			{
				String ccpaString = controller.getCCPAPrivacyString();
				if ((ccpaString != null) && (ccpaString.length() == 4))
				{
					MetaData metaData = new MetaData(activity);
					if (ccpaString.charAt(2) == 'Y')
					{
						metaData.set("privacy.consent", false);
						metaData.commit();
					}
					else if (ccpaString.charAt(2) == 'N')
					{
						metaData.set("privacy.consent", true);
						metaData.commit();
					}
				}
			}

			// The last argument turns on per-placement loading, which the UnityAds.load call in
			// request needs when noLoad is off.
			if (noLoad)
    			UnityAds.initialize(activity, netID, this, false, false);
    		else
    			UnityAds.initialize(activity, netID, this, false, true);
		}
	}

	public boolean request()
	{
		requestWaiting = false;
		// Captured before realStartNet so the code can tell whether this same call is the one that
		// starts the SDK.
		boolean initCalled = started;
		if (noLoad)
			realStartNet();
					
		if (isAdReady())
		{
			requestSuccess();
			return true;
		}
		
		try
		{
			if (!noLoad)
			{
				UnityAds.load(zoneID);
				return true;
			}
			else
			{
				// Returning true means the result comes later from requestTask: after 30 s if the
				// SDK was only just started, otherwise after 5 s. If a placement was fetched but
				// this one is not ready, the request fails at once.
				if (!fetched)
				{
					if (!initCalled)
					{
						requestWaiting = true;
						controller.getHandler().postDelayed(requestTask, 30000);
					}
					else
						controller.getHandler().postDelayed(requestTask, 5000);
					return true;
				}
				else
					return false;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Removes any other pending copy of itself, then reports success or error by checking
	 * readiness at that moment.
	 */
	private Runnable requestTask = new Runnable()
	{
		@Override
		public void run()
		{
			log("requestTask");
    		try
    		{
   				controller.getHandler().removeCallbacks(requestTask);	
    		}
    		catch (Throwable t)
    		{
    			//noop
    		}
    		
    		if (isAdReady())
   				requestSuccess();
			else
				requestError();
    	}
	};

	public boolean isAdReady()
	{
		if (!fetched)
			return false;
		
		// displaying is static, so an ad showing on any zone blocks every zone.
		if (displaying)
			return false;
		
		try {
			return UnityAds.isReady(zoneID);
		}catch (Throwable e){
			return false;
		}	
	}
	
	public boolean display()
	{
		if (!isAdReady())
			return false;
			
		// Cleared again in onUnityAdsFinish for the placement that was shown.
		displaying = true;
		
		if (!rewarded)
			controller.silenceForDSP(netName, null);
		
		controller.setNoStartStop();
		UnityAds.show(activity, zoneID, this);
		return true;
	}

	@Override
	public void onUnityAdsReady(String placement)
	{
		// A placement with no registered adapter is handled by this instance, as is every
		// placement when zones is empty.
		if (zones.size() > 0 && !placement.equals(zoneID))
		{
			MWUnityAdapter zoneAdapter = zones.get(placement);
			if (zoneAdapter != null)
			{
				zoneAdapter.onUnityAdsReady(placement);
				return;
			}
		}

		log("onUnityAdsReady");
		fetched = true;
    	// A request waiting on the 30 s timer is rescheduled to 100 ms once anything becomes
    	// ready.
    	if (requestWaiting)
    	{
    		try
    		{
   				controller.getHandler().removeCallbacks(requestTask);	
    		}
    		catch (Throwable t)
    		{
    			//noop
    		}

    		try
			{
    			requestWaiting = false;
    			controller.getHandler().postDelayed(requestTask, 100);
			}
    		catch (Throwable t)
			{
				//noop
			}
    	}

		// Only load mode reports success here; noLoad mode relies on requestTask.
		if (requestInProgress && !noLoad)
			requestSuccess();
	}

	@Override
	public void onUnityAdsFinish(String placement, UnityAds.FinishState finishState)
	{
		if (zones.size() > 0 && !placement.equals(zoneID))
		{
			MWUnityAdapter zoneAdapter = zones.get(placement);
			if (zoneAdapter != null)
			{
			zoneAdapter.onUnityAdsFinish(placement,  finishState);
				return;
			}
		}
		
		displaying = false;
		adDismissed();
		// The reward follows the dismissal and is given only for a COMPLETED finish.
		if (rewarded)
			if (finishState == UnityAds.FinishState.COMPLETED)
				adRewarded();
	}

	@Override
	public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message)
	{
		try {
			log("onUnityAdsError: error=" + unityAdsError.toString() + " message=" + message);
		} catch (Throwable t){
			//noop
		}
	}

	@Override
	public boolean doesNotifyOfReward()
	{
		return true;
	}
	
	@Override
	public void onUnityAdsShowFailure(String zoneid, UnityAds.UnityAdsShowError showError, String message) 
	{
		
	}


	@Override
	public void onUnityAdsShowStart(String zone)
	{
		
	}

	@Override
	public void onUnityAdsShowClick(String zone) {
		reportClick();
	}

	@Override
	public void onUnityAdsShowComplete(String zone, UnityAds.UnityAdsShowCompletionState state) {
		log("onUnityAdsShowComplete");
	}

	@Override
	public void onUnityAdsStart(String zone)
	{
		
	}
	
	/**
	 * Truncates the result: at density 2.75, 320 dp gives 880 px and 50 dp gives 137 px.
	 */
	private int dpToPx(int dp) {
	    return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	@Override
	public boolean supportsBanners()
	{
		return true;
	}

	@Override
	public BannerView getBannerView()
	{
		// A second call before a new getBanner returns null, because bannerView is cleared after
		// the handoff.
		displayTime = System.currentTimeMillis();
		displayView = bannerView;
		bannerView = null;
		return displayView;
	}

	@Override
	public boolean getBanner(Activity activity)
	{
		requestStartTime = System.currentTimeMillis();
		LinearLayout.LayoutParams params;
		
		if (controller.isTablet())
			params = new LinearLayout.LayoutParams(dpToPx(728), dpToPx(90));
		else
			params = new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50));
		
		params.gravity = Gravity.CENTER_HORIZONTAL;
		// The layout size is fixed, but the ad size requested from the SDK is dynamic.
		bannerView = new BannerView(activity, zoneID, UnityBannerSize.getDynamicSize(activity));
		bannerView.setLayoutParams(params);
		bannerView.setListener(this);
		bannerView.load();
		return true;
	}

	@Override
	public void clearBanner()
	{
		try {
			log("clearBanner");
			if (displayView == null)
				return;
			// The view is detached from its parent before it is destroyed. If anything throws,
			// displayView is still nulled, so a later clear returns early.
			ViewGroup vg = (ViewGroup)displayView.getParent();
			if (vg != null)
				vg.removeView(displayView);
			displayView.setListener(null);
			displayView.destroy();
			displayView = null;
			dismissTime = System.currentTimeMillis();
			controller.adDisplayEvent(this);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			displayView = null;
		}
	}

	@Override
	public void onBannerClick(BannerView view)
	{
		clicked = true;
		controller.setNoStartStop();
	}

	@Override
	public void onBannerFailedToLoad(BannerView bv, BannerErrorInfo errInfo)
	{
		try {
			log("onBannerFailed");
			responseTime = System.currentTimeMillis() - requestStartTime;
			bannerErrors++;
			// Failures add up over the life of this instance: with attempts=3, the fourth failure
			// disables the adapter, and the tier is still told about it.
			if (bannerErrors > attempts)
				disableAdapter();
			if (activeTier != null)
				activeTier.bannerLoadFailed(this);
		}
		catch (Throwable t)
		{
			log("onBannerFailed catch");
			t.printStackTrace();
		}
	}

	@Override
	public void onBannerLeftApplication(BannerView view)
	{
		log("onBannerLeftApplication");
	}

	@Override
	public void onBannerLoaded(BannerView view)
	{
		log("onBannerLoaded");
		// Measured from the requestStartTime set in getBanner.
		responseTime = System.currentTimeMillis() - requestStartTime;
		if (activeTier != null)
			activeTier.bannerLoaded(this);
	}
}
