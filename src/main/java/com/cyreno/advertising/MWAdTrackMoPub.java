/*
 * Records auction details from ad responses per ad unit ID, so that a later caller can fetch them
 * once. Each trackResponse overload builds an MWMoPubAdInfo and marks it VAST when the body holds
 * a VAST tag. It keeps the entry only when it is VAST or, for the two network response types,
 * marketplace; otherwise it drops any earlier entry. parse decodes a tracking URL and reads its
 * query values through getValue. getResponse hands back and removes the stored entry. All state
 * lives in one lazily created static map, and nothing here synchronizes access to it.
 */
package com.cyreno.advertising;

import android.util.Log;

import com.cyreno.mwx2.internal.AdResponse;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

public class MWAdTrackMoPub
{
	/**
	 * Master switch: every trackResponse overload returns at once while this is false, so nothing
	 * is recorded.
	 */
	public static boolean	TrackMoPub;

	/**
	 * Maps ad unit ID to the latest recorded info. It stays null until the first stored response,
	 * so readers check for null first; a newer response for the same ad unit replaces the older
	 * entry.
	 */
	private static HashMap<String,MWMoPubAdInfo> info;

	public MWAdTrackMoPub()
	{
	}

	static public void trackResponse(AdResponse response)
	{
		try
		{
			if(TrackMoPub == false)
				return;

			if(response == null)
				return;

			String adUnitID = null;

			// The ad unit ID comes from the click-tracking URL's query. With no click URL, or no
			// ad_unit_id parameter in it, nothing is recorded.
			if(response.getClickTrackingUrl() != null)
				adUnitID = getValue(response.getClickTrackingUrl(),"ad_unit_id");

			if(adUnitID == null)
				return;

			MWMoPubAdInfo inf = new MWMoPubAdInfo(adUnitID);

			String resp = response.getResponse();

			// Matches both a raw and an HTML-escaped VAST tag, so VAST XML escaped inside markup
			// is still detected.
			if(resp != null && (resp.indexOf("<VAST") != -1 || resp.indexOf("&lt;VAST") != -1))
			{
				inf.adType = "vast";
				inf.fullAdType = "vast";
			}

			boolean vastVideo = response.getVASTVideoPlayer();

			if(vastVideo)
			{
				inf.adType = "vast";
				inf.fullAdType = "vast";
			}

			if(info == null)
				info = new HashMap<String, MWMoPubAdInfo>();

			// VAST detection takes priority: only responses not already marked VAST take the
			// response's own ad type.
			if(inf.adType == null)
				inf.adType = response.getAdType();

			String track;

			track = response.getClickTrackingUrl();

			// Falls back to the impression URL when there is no click URL.
			if(track == null)
				track = response.getImpressionTrackingUrl();

			if(track != null)
				parse(track,inf);

			info.put(inf.adUnit,inf);

		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	static public void trackResponse(com.cyreno.network.AdResponse response)
	{
		try
		{
			if(TrackMoPub == false)
				return;

			if(response == null)
				return;

			if(response.getAdUnitId() == null)
				return;

			MWMoPubAdInfo inf = new MWMoPubAdInfo(response.getAdUnitId());

			String resp = response.getStringBody();

			if(resp != null && (resp.indexOf("<VAST") != -1 || resp.indexOf("&lt;VAST") != -1))
			{
				inf.adType = "vast";
				inf.fullAdType = "vast";
				Log.e("TRACKER","!!! vast");
			}

			String nt = response.getNetworkType();

			// Only marketplace responses get the network type, DSP creative ID and tracking-URL
			// fields. Others are stored only when already marked VAST; otherwise any earlier entry
			// for this ad unit is removed so a stale one is not returned.
			if(nt != null && nt.equalsIgnoreCase("marketplace"))
			{
				if(info == null)
					info = new HashMap<String,MWMoPubAdInfo>();

				if(inf.adType == null)
				{
					inf.adType = response.getAdType();
					inf.fullAdType = response.getFullAdType();
				}

				inf.networkType = nt;
				inf.dspCreativeID = response.getDspCreativeId();

				String track;

				track = response.getClickTrackingUrl();

				if(track == null)
					track = response.getImpressionTrackingUrl();

				if(track != null)
					parse(track,inf);

				info.put(inf.adUnit,inf);
			}
			else
			{
				if(inf.adType != null)
				{
					if(info == null)
						info = new HashMap<String,MWMoPubAdInfo>();

					info.put(inf.adUnit,inf);
				}
				else
					deleteResponse(inf.adUnit);
			}

		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	static public void trackResponse(com.mopub.network.AdResponse response)
	{
		try
		{
			if(TrackMoPub == false)
				return;

			if(response == null)
				return;

			if(response.getAdUnitId() == null)
				return;

			MWMoPubAdInfo inf = new MWMoPubAdInfo(response.getAdUnitId());

			String resp = response.getStringBody();

			if(resp != null && (resp.indexOf("<VAST") != -1 || resp.indexOf("&lt;VAST") != -1))
			{
				inf.adType = "vast";
				inf.fullAdType = "vast";
				Log.e("TRACKER","!!! vast");
			}

			String nt = response.getNetworkType();

			if(nt != null && nt.equalsIgnoreCase("marketplace"))
			{
				if(info == null)
					info = new HashMap<String,MWMoPubAdInfo>();

				if(inf.adType == null)
				{
					inf.adType = response.getAdType();
					inf.fullAdType = response.getFullAdType();
				}

				inf.networkType = nt;
				inf.dspCreativeID = response.getDspCreativeId();

				String track = null;

				// This response type exposes a list of impression URLs; only the first one is
				// parsed, and the click URL is not consulted.
				List<String> imps = response.getImpressionTrackingUrls();

				if(imps != null && !imps.isEmpty())
					track = imps.get(0);

				if(track != null)
					parse(track,inf);

				info.put(inf.adUnit,inf);
			}
			else
			{
				if(inf.adType != null)
				{
					if(info == null)
						info = new HashMap<String,MWMoPubAdInfo>();

					info.put(inf.adUnit,inf);
				}
				else
					deleteResponse(inf.adUnit);
			}

		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the text after "target=" up to the next "&" or the end of url, or null when
	 * "target=" is absent. Example: for "a=1&bid_price=0.5&c=2" with "bid_price", start is 4, len
	 * is 10 and end is 17, giving "0.5". Matching is a plain substring search, so "price" would
	 * also match inside "bid_price=".
	 */
	public static String getValue(String url,String target)
	{
		int start,end;
		int len = target.length() + 1;
		String text = null;

		start = url.indexOf(target + "=");

		if(start < 0)
			return null;

		end = url.indexOf("&",start);
		if(end < 0)
		{
			text = url.substring(start + len);
		}
		else
		{
			text = url.substring(start + len,end);
		}

		return text;
	}

	public static void parse(String url,MWMoPubAdInfo inf)
	{
		try
		{
			// The whole URL is decoded before scanning, so encoded separators become visible to
			// getValue. If decoding throws, no field is set.
			url = URLDecoder.decode(url,"UTF-8");

			inf.adDomain = getValue(url,"ad_domain");
			inf.bidderName = getValue(url,"bidder_name");
			inf.bidPrice = getValue(url,"bid_price");
			inf.chargePrice = getValue(url,"charge_price");
			inf.auctionTime = getValue(url,"auction_time");
			inf.creativeID = getValue(url,"creative_id");

			// A price longer than 15 characters is discarded and left null.
			if(inf.bidPrice != null && inf.bidPrice.length() > 15)
				inf.bidPrice = null;

			if(inf.chargePrice != null && inf.chargePrice.length() > 15)
				inf.chargePrice = null;

		}
		catch(Throwable ignored)
		{
		}
		
	}

	public static MWMoPubAdInfo getResponse(String adunitID)
	{
		try
		{
			if(info == null)
				return null;
	
			MWMoPubAdInfo resp = info.get(adunitID);
	
			if(resp != null)
			{
				// Removing on read means a second call for the same ad unit returns null until a
				// new response is tracked.
				deleteResponse(adunitID);
				return resp;
			}
		}
		catch(Throwable ignored)
		{

		}

		return null;
	}

	public static void deleteResponse(String adunitID)
	{
		try
		{
			if(info == null)
				return;

			info.remove(adunitID);
		}
		catch(Throwable ignored)
		{

		}


	}
}
