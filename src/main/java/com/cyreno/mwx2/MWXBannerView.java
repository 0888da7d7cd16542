/*
 * A view that hosts a single inner banner, created on the first loadAd call through
 * Banner.getBanner and added as its only child. The view collects the hostname, ad unit identifier
 * and refresh interval through setters, and later loads forward the listener and keywords to that
 * same inner banner. The hosting Activity is found by unwrapping the stored Context.
 */
package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;

import com.cyreno.mwx2.internal.Banner;

import java.util.Map;

public final class MWXBannerView extends MWXBanner
{
	/**
	 * Used unless setAutoRefreshInterval changes it; it is handed to Banner.getBanner only when
	 * the inner banner is first created.
	 */
	private static final int DEFAULT_AUTO_REFRESH_INTERVAL = 10;
	private int autoRefreshInterval = DEFAULT_AUTO_REFRESH_INTERVAL;
	private String adUnitIdentifier;
	private String hostname;
	private MWXBannerListener listener;
	private MWXBanner banner;
	private Context context;

	public MWXBannerView(Context context)
	{
		this(context, null);
	}

	public MWXBannerView(Context context, AttributeSet set)
	{
		this(context, set, 0);
	}

	public MWXBannerView(Context context, AttributeSet set, int defStyle)
	{
		this(context, set, defStyle, 0);
	}

	public MWXBannerView(Context context, AttributeSet set, int defStyle, int defStyleRes)
	{
		super(context, set, defStyle, defStyleRes);
		this.context = context;
	}

	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}

	public void setAdUnitIdentifier(String adUnitIdentifier)
	{
		this.adUnitIdentifier = adUnitIdentifier;
	}

	public void setAutoRefreshInterval(int autoRefreshInterval)
	{
		this.autoRefreshInterval = autoRefreshInterval;
	}

	public void setListener(MWXBannerListener listener)
	{
		this.listener = listener;
	}

	public void loadAd()
	{
		this.loadAd(null);
	}

	public void loadAd(Map<String, String> keywordsMap)
	{
		if(banner == null)
		{
			// A negative interval is clamped before creation, so -5 reaches Banner.getBanner as 0.
			if(autoRefreshInterval < 0)
			{
				autoRefreshInterval = 0;
			}
			// The hostname, ad unit identifier and interval are read only here, so setter calls
			// made after the first loadAd do not reach the existing banner.
			banner = Banner.getBanner(getActivity(context), adUnitIdentifier, autoRefreshInterval);
			banner.setHostname(hostname);
			// Removing first keeps addView from throwing if the returned banner is already a child
			// of this view, since a view that still has a parent cannot be added again.
			super.removeView(banner);
			super.addView(banner);
		}
		// The listener is applied again on every load, so a listener changed after the first load
		// takes effect on the next loadAd.
		banner.setListener(listener);
		banner.loadAd(keywordsMap);
	}


	public void loadAdPayload(String adPayload)
	{
	}

	/**
	 * Walks down the chain of base contexts and returns the first Activity found. It returns null
	 * for a null context or for a chain that ends in a non-wrapper context without reaching an
	 * Activity.
	 */
	private static Activity getActivity(Context context)
	{
		if(context == null)
		{
			return null;
		}
		if(context instanceof ContextWrapper)
		{
			if(context instanceof Activity)
			{
				return (Activity)context;
			}
			return getActivity(((ContextWrapper)context).getBaseContext());
		}
		return null;
	}
}
