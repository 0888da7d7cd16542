/*
 * Makes the interstitial ad use its own view, whose ad controller is built from the given server
 * host name and id. The constructor builds that view, gives it the ad unit id and installs it on
 * the superclass.
 */
package com.cyreno.mwx;

import android.app.Activity;
import android.content.Context;

public final class CyrenoInterstitial extends MoPubInterstitial
{
	private CyrenoInterstitialView moPubInterstitialView;
	
	private static final String DEFAULT_SERVER_HOSTNAME = "mwx.cyreno.com";
	
	public CyrenoInterstitial(Activity activity, String adUnitId, String serverHostName, String cyrenoId) {
		super(activity, adUnitId);
		
	    moPubInterstitialView = new CyrenoInterstitialView(activity, serverHostName, cyrenoId);
	    moPubInterstitialView.setAdUnitId(adUnitId);
	    super.setInterstitialView(moPubInterstitialView);
	}
	
	public String getBuildVersion()
	{
		return "6.0.0.32";
	}	

	public final class CyrenoInterstitialView extends MoPubInterstitialView
	{
		private Context context;
		
		public CyrenoInterstitialView(Context context, String serverHostName, String cyrenoId) {
			super(context);

			// Replaces the controller field that super(context) set, so this view is driven by a
			// controller built with the given host name and id.
			mAdViewController = new CyrenoAdViewController(context, this, serverHostName, cyrenoId);
			this.context = context;
			
			super.setAutorefreshEnabled(false);
		}
	}
}
