/*
 * The public entry point for interstitial ads. Every static factory ends in
 * Interstitial.getInterstitial, after normalising its input: a ViewGroup is reduced to its
 * Context, a missing keyword map becomes null, and a JSON keyword string is turned into a map. The
 * abstract methods cover loading, readiness, showing and event reporting, which subclasses
 * implement. Unity and Vungle values are stored through setters in fields that subclasses can
 * read.
 */
package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.Interstitial;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MWXInterstitial
{
	/**
	 * Filled only through the setters below; the public unityActivity field has no setter here and
	 * is assigned directly.
	 */
	protected String unityAppID;
	public Activity unityActivity;
	protected String unityToken;
	protected String unityPlacement;
	protected String vungleAppID;
	protected String vungleToken;
	protected String vunglePlacement;

	public static MWXInterstitial getInterstitial(Context context, String adUnitIdentifier, Map<String, String> keywordsMap)
	{
		return Interstitial.getInterstitial(context, adUnitIdentifier, keywordsMap);
	}

	/**
	 * Each top-level key of the JSON object becomes a map entry, so the string {"genre":"action"}
	 * gives a map of genre to action. Text that is not a JSON object, such as genre=action, throws
	 * JSONException, and the interstitial is then created with null keywords, dropping all of
	 * them.
	 */
	public static MWXInterstitial getInterstitialWithKeywordsString(Context context, String adUnitIdentifier, String keywordsString)
	{

		try {
			JSONObject keywordsJsonObject = new JSONObject(keywordsString);
			Iterator<String> keys = keywordsJsonObject.keys();
			Map<String, String> keywordsMap = new HashMap<String, String>();
			while (keys.hasNext()) {
				String key = keys.next();
				keywordsMap.put(key, keywordsJsonObject.getString(key));
			}

			return Interstitial.getInterstitial(context, adUnitIdentifier, keywordsMap);

		}catch(JSONException e) {
			return Interstitial.getInterstitial(context, adUnitIdentifier, null);
		}

	}

	/**
	 * The ViewGroup serves only as the source of the Context; it is not passed on.
	 */
	public static MWXInterstitial getInterstitial(ViewGroup viewGroup, String adUnitIdentifier, Map<String, String> keywordsMap)
	{
		return Interstitial.getInterstitial(viewGroup.getContext(), adUnitIdentifier, keywordsMap);
	}

	/**
	 * Without keywords the call goes to the three-argument factory with a null map.
	 */
	public static MWXInterstitial getInterstitial(Context context, String adUnitIdentifier)
	{
		return MWXInterstitial.getInterstitial(context, adUnitIdentifier, null);
	}

	public static MWXInterstitial getInterstitial(ViewGroup viewGroup, String adUnitIdentifier)
	{
		return MWXInterstitial.getInterstitial(viewGroup.getContext(), adUnitIdentifier, null);
	}
	public abstract void setHostname(String hostname);

	public abstract void setListener(MWXInterstitialListener listener);

	public abstract void loadAd(Map<String, String> keywordsMap);

	public abstract void loadAd();

	public abstract void loadAdPayload(String adPayload);

	public abstract void loadFANPayload(Activity activity, String payload, String placement);

    public abstract void loadAdFromActivity(Activity activity);

	public abstract boolean isAdReady();

	public abstract void showAd();

	public abstract void impression();
	public abstract void fail(String subType);
	public abstract void click();
	public abstract void dismissed();
	public abstract AdResponse getAdResponse();

	/**
	 * These setters only store values in protected fields for subclasses; nothing in this class
	 * reads them.
	 */
	public void setUnityToken(String token) {this.unityToken = token;}
	public void setUnityAppID(String appID) {this.unityAppID = appID;}
	public void setUnityPlacement(String placement) {this.unityPlacement = placement;}

	public void setVungleToken(String token) {this.vungleToken = token;}
	public void setVungleAppID(String appID) {this.vungleAppID = appID;}
	public void setVunglePlacement(String placement) {this.vunglePlacement = placement;}

}
