package com.cyreno.mwx2;

import android.content.Context;
import android.os.AsyncTask;

import com.cyreno.mwx2.internal.AdRequestUrlBuilder;
import com.cyreno.mwx2.internal.DefaultRequestHandler;
import com.cyreno.mwx2.internal.RequestData;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

/**
 * Provides MWX in game settings to finer control various features of the MWXInlineAdView.<br/>
 * <br/>
 * For Ads settings, it is recommended that they be set only once, before ads
 * are requested for the first time. Changing the settings before/while an ad is
 * on-screen is not recommended.
 *
 */
public final class MWXSettings
{        
    private final static int DEFAULT_LOCATION_PRECISION = 6;

    private static LocationSetting LOCATION_SETTING = LocationSetting.DISABLED;
    private static int LOCATION_PRECISION = DEFAULT_LOCATION_PRECISION;
    private static boolean PREFETCH = false;
    private static String primaryHost;

    /**
     * API version number
     */
	public static final String API_VERSION = "6";
	
	/**
	 * SDK version number
	 */
	public static final String SDK_VERSION = "7.0.2.3";

	
	public static Context context;
	
	/**
	 * Flag to indicate that a request to startSession has been sent.
	 */
	public static boolean startSessionSent = false;
	
	
	private MWXSettings() {}
				
	/**
	 * Returns the current location setting, i.e. whether location is used
	 * to provide better ads. Default is disabled.
	 * @return The location setting.
	 */
	public static LocationSetting getLocationSetting() {
		return LOCATION_SETTING;
	}
	
	/**
	 * Sets a location parameter setting.
	 * @param locationSetting The new location setting.
	 */
	public static void setLocationSetting(LocationSetting locationSetting) {
		LOCATION_SETTING = locationSetting;
	}
	
	/**
	 * Returns the current location precision. Default is six.
	 * @return The location precision.
	 */
	public static int getLocationPrecision() {
		return LOCATION_PRECISION;
	}
	
	/**
	 * Sets a location precision for the location hint.
	 * @param locationPrecision The new location precision setting.
	 */
	public static void setLocationPrecision(int locationPrecision) {
		LOCATION_PRECISION = locationPrecision;
	}
	
	/**
	 * Returns the current pre-fetch setting, i.e whether ads are preloaded in memory allowing instantaneous display of ads. Default is false.
	 * @return The current pre-fetch setting.
	 */	
	public static boolean getPrefetch() {
		return PREFETCH;
	}
	
	/**
	 * Sets a prefetch ad setting.
	 * @param prefetchEnabled The new pre-fetch ad setting.
	 *
	 */
	public static void setPrefetch(boolean prefetchEnabled) {
		PREFETCH = prefetchEnabled;
	}

	/**
	 * Starts a session. This should only be called once from the main app initialization screen.
	 * Any subsequent calls will be ignored.
	 *
	 * @param context Context of application
	 *
	 */
	public static void startSession(final Context context, String primaryHost) {
	    try {
	        if (startSessionSent) {
	            return;
	        }
	        
	        MWXSettings.context = context;
	        MWXSettings.primaryHost = primaryHost;
	        startSessionSent = true;

	        RequestData.setUserAgent(MWXSettings.context);

	        new AsyncTask<String, Void, String>() {
	            protected String doInBackground(String...strings) {
                    try {
                        String adUrl = "https://" + MWXSettings.primaryHost + "/ads/adserver/startsession";

                        AdRequestUrlBuilder adRequestUrlBuilder = new AdRequestUrlBuilder(MWXSettings.context, adUrl, null, null);
                        String url = adRequestUrlBuilder.getAdRequestUrl();
                        (new DefaultRequestHandler(null, null, MWXContextualParamsUtil.AdType.NONE)).httpPost(RequestData.getInstance(MWXSettings.context), url);

                    } catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
	                return null;
	            }

	            protected void onPostExecute(String results) {
                }
	        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) null);

	    } catch (Throwable t)
	    {
	        t.printStackTrace();
	    }
	}
}
