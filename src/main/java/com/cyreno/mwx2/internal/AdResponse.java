package com.cyreno.mwx2.internal;

import com.cyreno.mwx2.MWXErrorCode;

/**
 * Represents an interface on a container for required ad data returned by the ad server.
 *
 */
public interface AdResponse
{
    // MWX2 internal flags
    String getMWX2TrackerUrl();

	long getMWX2AdTimeout();
	
	boolean getPrecacheRequired();
	
	boolean getMWX2EnableOMViewability();
	
    String getMWX2FailUrl();

    String getMWX2OMVendorValues();
    
    String getAdType();

    boolean isVungleAd();

    boolean isUnityAd();

    boolean isFANAd();

    boolean isOMEnabled();

    String getMWXNativeBrowserClick();
	
	String getResponse();

	String getClickTrackingUrl();

	String getImpressionTrackingUrl();

	void setMWX2TrackerUrl(String sMWX2TrackerUrl);
	
	/**
	 * Takes the timeout as a string while getMWX2AdTimeout returns a long, so each implementation
	 * converts the value itself.
	 */
	void setMWX2AdTimeout(String sMWX2AdTimeout);

    /**
     * Also string in and boolean out: getMWX2EnableOMViewability returns the converted flag.
     */
    void setMWX2EnableOMViewability(String sMWX2EnableOMViewability);

    void setMWX2FailUrl(String sMWX2FailUrl);

    void setMWX2OMVendorValues(String sMWX2OMVendorValues);

    void setUnityAd(boolean unityAd);

    void setFANAd(boolean fanAd);

    void setOMEnabled(boolean omEnabled);

    void setAdType(String sAdType);

    void setVungleAd(boolean vungleAd);

    void setMWXNativeBrowserClick(String sIsNBClick);

	void setPrecacheRequired(boolean precacheRequired);
	
	void setResponse(String sResponse);

	void setUrl(String sUrl);

	String getUrl();

	/**
	 * No matching setter is declared for the placement.
	 */
	String getPlacement();

	void setClickTrackingUrl(String sClickTrackingUrl);

	void setImpressionTrackingUrl(String sImpressionTrackingUrl);

	/**
	 * This is the only rewarded setter here; getRewardedCurrencyType and getRewardedCurrencyAmount
	 * have no setters of their own.
	 */
	void setRewardedCurrencyData(String sData);

    String getRewardedCurrencyType();

    String getRewardedCurrencyAmount();

    void setCreativeId(String sCreativeId);

    String getCreativeId();

    void setCustomData(String sCustomData);
	
	/**
	 * Gets the error code.
	 * @return The error code if this object represents an error or null if this is a success.
	 */
	MWXErrorCode getErrorCode();

	/**
	 * Sets the error code.  An non-null value indicates that this object represents an error and a null
	 * value indicates that the object represents a success.
	 * @param errorCode The MWXErrorCode.
	 */
	void setErrorCode(MWXErrorCode errorCode);
	
	/**
	 * Gets the exception if any.
	 * @return The exception if one occurred.
	 */
	Throwable getException();
	
	/**
	 * Sets the exception if any.
	 * @param t The exception is one occurred.
	 */
	void setException(Throwable t);

    // Open Measurement parameters
	String getOMVendorValues();
	/**
	 * This is a separate property from setMWX2OMVendorValues, which has its own getter.
	 */
	void setOMVendorValues(String vendorValues);

	// Flag to use a VAST video player
	boolean getVASTVideoPlayer();
	void setVASTVideoPlayer(boolean useVASTPlayer);
}
