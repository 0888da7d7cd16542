package com.cyreno.mwx2.internal;

import com.cyreno.mwx2.MWXErrorCode;

import org.json.JSONObject;

/**
 * Default implementation of an {@link AdResponse}. This AdResponse is used when fetching data from
 * the MWX ad server.
 */

public final class DefaultAdResponse implements AdResponse {

    private static final long DEFAULT_AD_TIMEOUT = 45000L;

    private String adType;

    private String clickTrackingUrl;
    private boolean unityAd;
    private boolean vungleAd;
    private Throwable exception;
    private String impressionTrackingUrl;
    private MWXErrorCode errorCode;
    private boolean rewardedVideo;
    private String mwxNativeBrowserClick;
    private boolean fanAd;
    private String creativeId;
    private String rewardedCurrencyType;
    private String rewardedCurrencyAmount;
    private String placement;
    private boolean preCacheRequired;
    private boolean omEnabled;
    private String omVendorValues;
    private boolean MWX2EnableOMViewability;
    private long mwx2AdTimeout;
    private String mwx2FailUrl;
    private String mwx2OMVendorValues;
    private String mwx2TrackerUrl;
    private String response;
    private String url;
    private boolean vastVideoPlayer;

    @Override
    public String getResponse() {
        return response;
    }

    @Override
    public void setResponse(String response) {
        this.response = response;
    }

    @Override
    public String getClickTrackingUrl() {
        return clickTrackingUrl;
    }

    @Override
    public void setClickTrackingUrl(String clickTrackingUrl) {
        this.clickTrackingUrl = clickTrackingUrl;
    }

    @Override
    public String getImpressionTrackingUrl() {
        return impressionTrackingUrl;
    }

    @Override
    public void setImpressionTrackingUrl(String impressionTrackingUrl) {
        this.impressionTrackingUrl = impressionTrackingUrl;
    }

    @Override
    public Throwable getException() {
        return exception;
    }

    @Override
    public void setException(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public MWXErrorCode getErrorCode() {
        return this.errorCode;
    }

    @Override
    public void setErrorCode(MWXErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String getUrl() {
        return this.url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getMWX2TrackerUrl() {
        return mwx2TrackerUrl;
    }

    @Override
    public void setMWX2TrackerUrl(String trackerUrl) {
        this.mwx2TrackerUrl = trackerUrl;
    }

    @Override
    public String getMWX2FailUrl() {
        return this.mwx2FailUrl;
    }

    @Override
    public void setMWX2FailUrl(String url) {
        this.mwx2FailUrl = url;
    }

    @Override
    public long getMWX2AdTimeout() {return this.mwx2AdTimeout; }

    @Override
    public void setMWX2AdTimeout(String timeout) {

	// try - catch to default to 45 seconds
	try {

	    // values below 1000 are taken as seconds and stored in milliseconds
	    mwx2AdTimeout = Long.parseLong(timeout);

	    if ((mwx2AdTimeout > 0) && (mwx2AdTimeout <  1000)) {
		mwx2AdTimeout *= 1000;
	    } else if (mwx2AdTimeout <= 0) {
		mwx2AdTimeout = DEFAULT_AD_TIMEOUT;
	    }
	}
	catch (NumberFormatException ne) {
	    // using Default
	    mwx2AdTimeout = DEFAULT_AD_TIMEOUT;
	}
    }

    @Override
    public String getAdType() {return this.adType; }

    @Override
    public void setAdType(String adType) { this.adType = adType; }

    @Override
    public boolean getPrecacheRequired() {return this.preCacheRequired; }

    @Override
    public void setPrecacheRequired(boolean value) { this.preCacheRequired = value; }

    @Override
    public boolean getVASTVideoPlayer() {return this.vastVideoPlayer; }

    @Override
    public void setVASTVideoPlayer(boolean value) { this.vastVideoPlayer = value; }

    /**
     * To determine if we received a FAN ad from the server
     *
     * @return boolean
     */
    @Override
    public boolean isFANAd() {
        return fanAd;
    }

    @Override
    public void setFANAd(boolean fanAd) {
        this.fanAd = fanAd;
    }

    /**
     * To determine if we received a Unity ad from the server
     *
     * @return boolean
     */
    @Override
    public boolean isUnityAd() {
        return unityAd;
    }

    @Override
    public void setUnityAd(boolean unityAd) { this.unityAd = unityAd; }

    /**
     * To determine if we received a Vungle ad from the server
     *
     * @return boolean
     */
    @Override
    public boolean isVungleAd() {
        return vungleAd;
    }

    @Override
    public void setVungleAd(boolean vungleAd) { this.vungleAd = vungleAd; }

    /**
     * To determine if we received an rewarded video ad from the server
     *
     * @return boolean
     */
    public boolean isRewardedVideo() { return rewardedVideo; }

    /**
     * To mark this response as a rewarded video ad
     */
    public void setRewardedVideo(boolean value) { this.rewardedVideo = value; }

    /**
     * To determine if we received an om enabled ad from the server
     *
     * @return boolean
     */
    @Override
    public boolean isOMEnabled() { return omEnabled; }

    /**
     * To mark this response as om enabled - called when parsing server response
     */
    @Override
    public void setOMEnabled(boolean value) { this.omEnabled = value; }

    /**
     * To get passed VendorValues from SDK
     *
     * @return String
     */
    @Override
    public String getOMVendorValues() { return omVendorValues; }

    /**
     * To set passed VendorValues from SDK
     */
    @Override
    public void setOMVendorValues(String value) { this.omVendorValues = value; }

    
    /**
     * To set fetched creativeId for ad
     */
    @Override
    public void setCreativeId(String value) { this.creativeId = value; }

    /**
     * To get fetched creativeId for ad
     *
     * @return String
     */
    @Override
    public String getCreativeId() { return creativeId; }

   @Override
    public void setRewardedCurrencyData( String rewardedCurrencyData )
    {
    	if (rewardedCurrencyData != null && !rewardedCurrencyData.isEmpty())  {

	    try {
		// parse and store name and amount 
		JSONObject jsonObject = new JSONObject(rewardedCurrencyData);
		final JSONObject rewardObject = jsonObject.getJSONArray("rewards").getJSONObject(0);

		rewardedCurrencyType = rewardObject.getString("name");
		rewardedCurrencyAmount = rewardObject.getString("amount");
	    } 
	    catch (Throwable th) {
		th.printStackTrace();
	    }
        }
   }

    @Override
    public String getRewardedCurrencyType() { return rewardedCurrencyType; }

    @Override
    public String getRewardedCurrencyAmount() { return rewardedCurrencyAmount; }

    @Override
    public void setMWXNativeBrowserClick(String value) {
        // defaults to 0 when missing
        if (value == null || value.isEmpty()) {
            value = "0";
        }
        mwxNativeBrowserClick = value;
    }

    @Override
    public String getMWXNativeBrowserClick() {
        return mwxNativeBrowserClick;
    }

    @Override
    public void setCustomData(String customData) {
        // Reset to null if empty
        if (customData == null || customData.length() == 0) {
            placement = null;
            return;
        }

        try {
            JSONObject customDataJson = new JSONObject(customData);
            placement = customDataJson.getString("placement_id");
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    public String getPlacement() {
        return placement;
    }

    @Override
    public void setMWX2EnableOMViewability(String value) {

	MWX2EnableOMViewability = false;

	// value should be present as 0 or 1
	if (value == null) {
	    return;
	}

	try {
	    if ( value.equalsIgnoreCase("1") ) {
	        MWX2EnableOMViewability = true;

                // download OM SDK JavaScript
                MWX2OMManager.downloadJavascript();
	    }
	} 
	catch (Throwable th) {
	}
    }

    @Override
    public boolean getMWX2EnableOMViewability() {
	return MWX2EnableOMViewability;
    }

    /**
     * To set passed VendorValues from SDK
     */
    @Override
    public void setMWX2OMVendorValues(String value) { this.mwx2OMVendorValues = value; }

    /**
     * To get passed VendorValues from SDK
     *
     * @return String
     */
    @Override
    public String getMWX2OMVendorValues() { return mwx2OMVendorValues; }
}
