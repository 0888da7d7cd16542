/*
 * Defines an abstract FrameLayout-based banner view whose static factories all delegate to
 * Banner.getBanner in the internal package to obtain the concrete instance. Callers then configure
 * that instance with a hostname, listener and refresh interval, and request content through loadAd
 * or loadAdPayload, which subclasses implement.
 */
package com.cyreno.mwx2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyreno.mwx2.internal.Banner;

import java.util.Map;

public abstract class MWXBanner extends FrameLayout
{
	public MWXBanner(Context context)
	{
		super(context);
	}

	public MWXBanner(Context context, AttributeSet set)
	{
		super(context, set);
	}

	public MWXBanner(Context context, AttributeSet set, int defStyle)
	{
		super(context, set, defStyle);
	}

	public MWXBanner(Context context, AttributeSet set, int defStyle, int defStyleRes)
	{
		super(context, set, defStyle, defStyleRes);
	}

	public static MWXBanner getBanner(Context context, String adUnitIdentifier, int autoRefreshInterval,Map<String, String> keywordsMap)
	{
		return Banner.getBanner(context, adUnitIdentifier, autoRefreshInterval, keywordsMap);
	}

	/**
	 * Only the view group's context is read, so the returned banner is not attached to viewGroup
	 * here and the caller must add it.
	 */
	public static MWXBanner getBanner(ViewGroup viewGroup, String adUnitIdentifier, int autoRefreshInterval,Map<String, String> keywordsMap)
	{
		return Banner.getBanner(viewGroup.getContext(), adUnitIdentifier, autoRefreshInterval, keywordsMap);
	}

	/**
	 * Forwards a null keywords map, so Banner.getBanner must tolerate a missing map.
	 */
	public static MWXBanner getBanner(Context context, String adUnitIdentifier, int autoRefreshInterval)
	{
		return MWXBanner.getBanner(context, adUnitIdentifier, autoRefreshInterval,null);
	}

	public static MWXBanner getBanner(ViewGroup viewGroup, String adUnitIdentifier, int autoRefreshInterval)
	{
		return MWXBanner.getBanner(viewGroup.getContext(), adUnitIdentifier, autoRefreshInterval,null);
	}

	public abstract void setHostname(String hostname);

	public abstract void setListener(MWXBannerListener listener);

	public abstract void setAutoRefreshInterval(int autoRefreshInterval);

	public abstract void loadAd();

	public abstract void loadAd(Map<String, String> keywordsMap);

	public abstract void loadAdPayload(String adPayload);
}
