/*
 * Holds header name strings as package-visible constants, in a final class whose private
 * constructor keeps it from being created outside itself.
 */
package com.cyreno.mwx2.internal;

public final class ResponseConstants {

	protected final static String MWX_AD_TIMEOUT_HEADER = "X-AdTimeout";
	protected final static String AD_TYPE_HEADER = "X-Adtype";
	protected final static String MWX_PRECACHE_HEADER = "X-Precacherequired";
	protected final static String CLICK_THROUGH_HEADER = "X-Clickthrough";
	protected final static String IMPRESSION_URL_HEADER = "X-Imptracker";
	protected final static String MWX_TRACKER_URL_HEADER = "X-MWX-Tracker";
	protected final static String MWX_FAIL_URL_HEADER = "X-Failurl";
	protected final static String MWX_CUSTOMDATA_HEADER = "X-Custom-Event-Class-Data";
	protected final static String MWX_CUSTOMCLASS_HEADER = "X-Custom-Event-Class-Name";
	protected final static String MWX_VASTPLAYER_HEADER = "X-Vastvideoplayer";
	/**
	 * Has the same string as MWX_ENABLE_OM_VIEWABILITY, so both constants name one header.
	 */
	protected final static String MWX_OM_HEADER = "X-MWX-Enable-Om-Viewability";
	/**
	 * Has the same string as MWX_OM_VENDORS_HEADER, so either constant names the same header.
	 */
	protected final static String MWX2_OM_VENDOR_VALUES = "X-MWX-Om-Vendor-Values";
	protected final static String MWX_ENABLE_OM_VIEWABILITY = "X-MWX-Enable-Om-Viewability";
	protected final static String MWX_OM_VENDORS_HEADER = "X-MWX-Om-Vendor-Values";
	protected final static String MWX_MWXID_HEADER = "X-MWX-DEVICE-ID";
	protected final static String MWX_CREATIVE_ID = "X-CreativeId";
	/**
	 * Carries no X- prefix, unlike the names above it.
	 */
	protected final static String MWX_NATIVE_BROWSER_CLICKS = "MWX-Native-Browser-Click";
	/**
	 * Written all in lowercase. HTTP header names compare case-insensitively, but a plain string
	 * equality check would not.
	 */
	protected final static String MWX_REWARDED_CURRENCIES = "x-rewarded-currencies";

	private ResponseConstants() {}
}
