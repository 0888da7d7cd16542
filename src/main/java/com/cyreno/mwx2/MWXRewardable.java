package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.Rewardable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class used to interact with rewarded offers
 * 
 *
 */
public abstract class MWXRewardable
{
	/**
	 * These partner fields are only stored here by the setters below; subclasses read them.
	 */
	protected String unityAppID;
	public Activity unityActivity;
	protected String unityToken;
	protected String unityPlacement;
	protected String vungleAppID;
	protected String vungleToken;
	protected String vunglePlacement;

    public static MWXRewardable getRewardable(Context context, String adUnitIdentifier, Map<String, String> keywordsMap)
    {
        return Rewardable.getRewardable(context, adUnitIdentifier, keywordsMap);
    }
    /**
     * Returns the Rewardable type rather than MWXRewardable, unlike the other factories.
     */
    public static Rewardable getRewardableWithKeywordsString(Context context, String adUnitIdentifier, String keywordsString) {

        try {
            // Expects a flat JSON object. Each value goes through getString, so {"level":3} yields
            // the entry "level" to "3".
            JSONObject keywordsJsonObject = new JSONObject(keywordsString);
            Iterator<String> keys = keywordsJsonObject.keys();
            Map<String, String> keywordsMap = new HashMap<String, String>();
            while (keys.hasNext()) {
                String key = keys.next();
                keywordsMap.put(key, keywordsJsonObject.getString(key));
            }

            return Rewardable.getRewardable(context, adUnitIdentifier, keywordsMap);

        }catch(JSONException e) {
            // Malformed JSON does not fail the call: the rewardable is built with no keywords, and
            // any partly filled map is dropped.
            return Rewardable.getRewardable(context, adUnitIdentifier, null);
        }

    }

    /**
     * Static method that returns a {@link MWXRewardable}.
     * 
     * @param viewGroup
     *            {@link ViewGroup} reward displayed within
     * @param adUnitIdentifier
     *            The {@link String} identifier that represents this ad spot
     * @param keywordsMap
     *            Map of keywords that adds context to an ad request
     * @return {@link MWXRewardable} of the given ad spot
     */
    public static MWXRewardable getRewardable(ViewGroup viewGroup, String adUnitIdentifier, Map<String, String> keywordsMap)
    {
        // The view group only supplies its Context.
        return Rewardable.getRewardable(viewGroup.getContext(), adUnitIdentifier, keywordsMap);
    }

    /**
     * Static method that returns a {@link MWXRewardable}.
     *
     * @param context
     * 				{@link Context} currently being displayed that this reward will replace
     * @param adUnitIdentifier
     * 				The {@link String} identifier that represents this ad spot
     * @return {@link MWXRewardable} of the given ad spot
     */
    public static MWXRewardable getRewardable(Context context, String adUnitIdentifier)
    {
        // Means no keywords.
        return MWXRewardable.getRewardable(context, adUnitIdentifier,null);
    }

    /**
     * Static method that returns a {@link MWXRewardable}.
     *
     * @param viewGroup
     * 				{@link ViewGroup} reward displayed within
     * @param adUnitIdentifier
     * 				The {@link String} identifier that represents this ad spot
     * @return {@link MWXRewardable} of the given ad spot
     */
    public static MWXRewardable getRewardable(ViewGroup viewGroup, String adUnitIdentifier)
    {
        return MWXRewardable.getRewardable(viewGroup.getContext(), adUnitIdentifier, null);
    }

    /**
     * Loads a rewardable from the given ad payload.
     *
     * @param adPayload
     * 				Ad payload to load
     */
    public abstract void loadAdPayload(String adPayload);


    /**
     * Loads a fresh rewardable
     *
     * @param keywordsMap
     * 				Map of Keywords to add context to the ad request
     */
    public abstract void loadAd(Map<String, String> keywordsMap);

    /**
     * Loads a fresh rewardable
     *
     */
    public abstract void loadAd();

	/**
	 * Takes the same payload and placement that interstitialHasFANPayload delivers to the
	 * listener.
	 */
	public abstract void loadFANPayload(Activity activity, String payload, String placement);
    /**
     * When loading ad from unknown global context, pass activity that can handle the SDK request successfully.
     */
    public abstract void loadAdFromActivity(Activity activity);

    /**
     * Sets the host to connect to
     * 
     * @param hostname
     *            The hostname to connect to
     */
    public abstract void  setHostname(String hostname);

    

    /**
     * Shows the loaded {@link MWXRewardable}
     */
    public abstract void showAd();

    /**
     * Accessor to the ad response for the rewarded video.
     * @return
     * 			{@link AdResponse}
     */
    public abstract AdResponse getAdResponse();

    /**
     * Accessor to the status of Ad
     *
     * @return
     * 			true if the ad is ready to be shown
     */
    public abstract boolean isAdReady();

    /**
     * Registers a {@link MWXRewardableListener}
     * 
     * @param listener
     *            The {@link MWXRewardableListener} to register
     */
    public abstract void setListener(MWXRewardableListener listener);

    /**
     * Plain stores, with no validation; null is kept as given.
     */
    public void setUnityToken(String token) {this.unityToken = token;}
    public void setUnityAppID(String appID) {this.unityAppID = appID;}
    public void setUnityPlacement(String placement) {this.unityPlacement = placement;}

    public void setVungleToken(String token) {this.vungleToken = token;}
    public void setVungleAppID(String appID) {this.vungleAppID = appID;}
    public void setVunglePlacement(String placement) {this.vunglePlacement = placement;}

}
