/*
 * Builds and sends ad requests over HTTP and turns the server's reply into a DefaultAdResponse.
 * httpGet opens its connection through HttpUtil, while httpPost first assembles a JSON body of
 * device signals, the time-zone offset and any token sets given through the setters, then writes
 * it to the URL. Both paths record a device id header against the host, map a "clear" ad type
 * header or a 204 status to NO_FILL, flag rewarded video and hand off to processResponse, which
 * reads the body and copies the ad headers onto the response. The adType given at construction
 * decides whether a POST is a signals-only call or an ad request.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.cyreno.mwx2.MWXErrorCode;
import com.cyreno.mwx2.internal.util.HttpUtil;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil.AdType;

import java.io.BufferedInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultRequestHandler extends AdRequestHandler
{
    /**
     * AdType.NONE turns httpPost into a signals-only call: no url is stored for metrics, no click
     * or impression counters or token sets are sent, and null is returned once the device id
     * header has been read.
     */
    private AdType adType;

    /**
     * Each token set goes into the POST body only when its token is non-null and adType is not
     * NONE. Since org.json drops a key whose value is null, a null app id or placement is simply
     * left out of its object.
     */
    private String unityToken;
    private String unityAppID;
    private String unityPlacement;
    private String vungleToken;
    private String vungleAppID;
    private String vunglePlacement;

    public DefaultRequestHandler(AdRequestUrlBuilder adRequestUrlBuilder, AdResponseHandler adResponseHandler, AdType adType)
    {
        super(adRequestUrlBuilder, adResponseHandler);
        this.adType = adType;
    }

    public void setUnityToken(String token)
    {
        unityToken = token;
    }

    public void setUnityAppID(String appID)
    {
        unityAppID = appID;
    }

    public void setUnityPlacement(String placementID)
    {
        unityPlacement = placementID;
    }

    public void setVungleToken(String token)
    {
        vungleToken = token;
    }

    public void setVungleAppID(String appID)
    {
        vungleAppID = appID;
    }

    public void setVunglePlacement(String placementID)
    {
        vunglePlacement = placementID;
    }

    /**
     * Any exception, including a failure to connect, becomes INTERNAL_ERROR with the exception
     * attached. A non-200 status other than 204 is not checked here; processResponse marks it
     * SERVER_ERROR.
     */
    @Override
    public AdResponse httpGet(RequestData requestData, String url)
    {
        HttpURLConnection httpUrlConnection = null;
        DefaultAdResponse adResponse = new DefaultAdResponse();

        try
        {
            // store the url on the response to use for metrics collection on the ad response
            adResponse.setUrl(url);

            httpUrlConnection = HttpUtil.getHttpUrlConnection(url, requestData.getUserAgent());

            // see if we have a MWX Device Id to store and keep track of
            String mwxDeviceId = httpUrlConnection.getHeaderField("X-MWX-DEVICE-ID");
            // Only a non-empty id is stored, keyed by the authority, which is the host plus any
            // port given in the URL.
            if (mwxDeviceId != null && mwxDeviceId.length() > 0)
            {
                // store the MWX Device Id associated with the host
                RequestData.storeMWXID(httpUrlConnection.getURL().getAuthority(), mwxDeviceId);
            }

            String adType = httpUrlConnection.getHeaderField("X-Adtype");

            // The header is tested first, so a "clear" ad type is a no fill even when the status
            // is 200.
            if (((adType != null) && adType.equals("clear")) || httpUrlConnection.getResponseCode() == 204) // 204 - no content
            {
                // no fill
                adResponse.setErrorCode(MWXErrorCode.NO_FILL);

                return adResponse;
            }

            // check to see if this is a rewarded video ad
            if (adType != null && adType.equals("rewarded_video"))
            {
                adResponse.setRewardedVideo(true);
            }

            // The raw X-Adtype header value is passed on and stored on the response as its ad
            // type.
            return processResponse(httpUrlConnection, adResponse, adType);
        }
        catch (Exception e)
        {
            adResponse.setException(e);
            adResponse.setErrorCode(MWXErrorCode.INTERNAL_ERROR);

            return adResponse;
        }
        finally
        {
            // This runs on every path, including the early no-fill return, and only after
            // processResponse has finished reading the body.
            if (httpUrlConnection != null)
            {
                httpUrlConnection.disconnect();
            }
        }
    }

    /**
     * Unlike httpGet, a failure here becomes SERVER_ERROR, and only when adType is not NONE. The
     * stack trace is printed and control falls through to the final return.
     */
    @Override
    public AdResponse httpPost(RequestData requestData, String url)
    {
        HttpURLConnection httpUrlConnection = null;
        DefaultAdResponse adResponse = new DefaultAdResponse();

        try
        {
            // store the url on the response to use for metrics collection
            // but only if we are getting an actual ad
            if (adType != AdType.NONE)
            {
                adResponse.setUrl(url);
            }

            // Collects the lowercased language code of each system locale in preference order. For
            // example, English then French gives ["en","fr"]. System resources are used, so a
            // locale set only for the app is not reflected.
            JSONArray languages = new JSONArray();
            LocaleListCompat appLocale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
            for (int i = 0; i < appLocale.size(); i++)
                languages.put(appLocale.get(i).getLanguage().toLowerCase());

            // POST - Send the payload for the "Signals" information
            JSONObject deviceExtraData = new JSONObject();

            Context context = requestData.getContext();
            deviceExtraData.put("apilevel", Build.VERSION.SDK_INT);
            deviceExtraData.put("devicename", Build.MODEL);
            deviceExtraData.put("totaldisk", MWXContextualParamsUtil.getTotalInternalMemorySize());
            deviceExtraData.put("diskspace", MWXContextualParamsUtil.getAvailableInternalMemorySize());
            deviceExtraData.put("headset", MWXContextualParamsUtil.isHeadsetPluggedIn(context));
            deviceExtraData.put("batterylevel", MWXContextualParamsUtil.getBatteryPercentage(context));
            deviceExtraData.put("charging", MWXContextualParamsUtil.isDeviceCharging(context));
            deviceExtraData.put("batterysaver", MWXContextualParamsUtil.isDeviceInPowerSaveMode(context));
            deviceExtraData.put("darkmode", MWXContextualParamsUtil.isDeviceNightModeEnabled(context));
            deviceExtraData.put("sessionduration", MWXContextualParamsUtil.getSessionDuration());
            deviceExtraData.put("fmwname", MWXContextualParamsUtil.isUnity() ? "unity" : "native");

            // Click and impression counters are kept per ad type, so they are sent only for a real
            // ad request.
            if (adType != AdType.NONE) {
                deviceExtraData.put("clickrate", MWXContextualParamsUtil.getClickCount(adType));
                deviceExtraData.put("lastclick", MWXContextualParamsUtil.getLastClicked(adType));
                deviceExtraData.put("impdepth", MWXContextualParamsUtil.getImpDepth(adType));
            }
            deviceExtraData.put("airplane", MWXContextualParamsUtil.isInAirplaneMode(context));
            deviceExtraData.put("dnd", MWXContextualParamsUtil.isInDoNotDisturbMode(context));
            deviceExtraData.put("ringmute", MWXContextualParamsUtil.getRingMuteStatus(context));
            deviceExtraData.put("inputlanguage", languages);

            JSONObject payload = new JSONObject();
            payload.put("osver", Build.VERSION.RELEASE);

            // The offset is in milliseconds and includes daylight saving at the current instant.
            // For UTC-5 it is -18000000, which divides to -300 minutes and is sent as "-300". For
            // UTC+5:30 it is 19800000, giving "+330".
            int tzOffset = TimeZone.getDefault().getOffset(new Date().getTime());
            // Integer division drops any leftover seconds, and abs moves the sign into the prefix
            // built below.
            int tzOffsetMins = Math.abs(tzOffset / (60 * 1000));

            payload.put("utcoffset", (tzOffset >= 0 ? "+" : "-") + tzOffsetMins);
            payload.put("ext", deviceExtraData);

            if (adType != AdType.NONE) {
                if (unityToken != null) {
                    JSONObject tokenObject = new JSONObject();
                    tokenObject.put("token", unityToken);
                    tokenObject.put("appid", unityAppID);
                    tokenObject.put("placementid", unityPlacement);
                    payload.put("unity", tokenObject);
                }

                if (vungleToken != null) {
                    JSONObject tokenObject = new JSONObject();
                    tokenObject.put("token", vungleToken);
                    tokenObject.put("appid", vungleAppID);
                    tokenObject.put("placementid", vunglePlacement);
                    payload.put("vungle", tokenObject);
                }
            }

            // The connection is opened directly rather than through HttpUtil, so the request's
            // user agent is not applied to the POST.
            URL postUrl = new URL(url);
            httpUrlConnection = (HttpURLConnection) postUrl.openConnection();

            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
            httpUrlConnection.setDoOutput(true);

            // Writing the body sends the request; the header read that follows waits for the
            // server's response.
            OutputStream writer = httpUrlConnection.getOutputStream();
            byte[] payloadBytes = payload.toString().getBytes("utf-8");
            writer.write(payloadBytes, 0, payloadBytes.length);

            // see if we have an MWX Device Id to store and keep track of
            String mwxDeviceId = httpUrlConnection.getHeaderField("X-MWX-DEVICE-ID");
            if (mwxDeviceId != null && mwxDeviceId.length() > 0)
            {
                // store the MWX Device Id associated with the host
                RequestData.storeMWXID(httpUrlConnection.getURL().getAuthority(), mwxDeviceId);
            }

            // A signals-only call stops once the device id is captured, so the response body is
            // never read.
            if (adType == AdType.NONE) {
                return null;
            }

            // continue on with 'bidder' processing
            int responseCode = httpUrlConnection.getResponseCode();
            String adTypeStr = httpUrlConnection.getHeaderField("X-Adtype");

            if (((adTypeStr != null) && adTypeStr.equals("clear")) || responseCode == 204) // 204 - no content
            {
                // no fill
                adResponse.setErrorCode(MWXErrorCode.NO_FILL);

                return adResponse;
            }

            // Unlike httpGet, any other non-200 status is handled here, before processResponse is
            // called.
            if (responseCode != 200)
            {
                Log.e("MWX2","http response code ="+responseCode);

                adResponse.setErrorCode(MWXErrorCode.SERVER_ERROR);

                return adResponse;
            }

            // check to see if this is a rewarded video ad
            if (adTypeStr != null && adTypeStr.equals("rewarded_video"))
            {
                adResponse.setRewardedVideo(true);
            }

            return processResponse(httpUrlConnection, adResponse, adTypeStr);
        }
        catch (Throwable t)
        {
            // For a signals-only call no error code is set. A failure then returns an empty
            // response object, while success returns null.
            if (adType != AdType.NONE) {
                adResponse.setErrorCode(MWXErrorCode.SERVER_ERROR);
            }
            t.printStackTrace();
        }
        finally
        {
            // Disconnect failures are swallowed so they cannot replace the result being returned.
            if (httpUrlConnection != null)
            {
                try
                {
                    httpUrlConnection.disconnect();
                }
                catch (Throwable t) { }
            }
        }

        return adResponse;
    }

    /**
     * Reads the body only when the status is 200 and a response handler is set. With status 200
     * but no handler, the response comes back unchanged and without an error code. Header values
     * are read before the body but are copied onto the response only when the body is non-empty.
     */
    private DefaultAdResponse processResponse(HttpURLConnection httpUrlConnection, DefaultAdResponse adResponse, String adType)
    {
        BufferedInputStream bufferedInputStream = null;

        try
        {
            if (httpUrlConnection.getResponseCode() == 200 && getResponseHandler() != null)
            {
                String clickthroughUrl = httpUrlConnection.getHeaderField("X-Clickthrough");
                String imptrackerUrl = httpUrlConnection.getHeaderField("X-Imptracker");
                String mwxTrackerUrl = httpUrlConnection.getHeaderField("X-MWX-Tracker");
                String mwxFailUrl = httpUrlConnection.getHeaderField("X-Failurl");
                String mwxAdTimeout = httpUrlConnection.getHeaderField("X-AdTimeout");
                String precacheRequiredStr = httpUrlConnection.getHeaderField("X-Precacherequired");
                String vastPlayerStr = httpUrlConnection.getHeaderField("X-Vastvideoplayer");

                // mopub custom event
                String customEventClassName = httpUrlConnection.getHeaderField("X-Custom-Event-Class-Name");
                String customEventClassData = httpUrlConnection.getHeaderField("X-Custom-Event-Class-Data");
                String creativeId = httpUrlConnection.getHeaderField("X-CreativeId");
                String rewardedCurrencyData = httpUrlConnection.getHeaderField("x-rewarded-currencies");
                String nativeBrowserClickStr = httpUrlConnection.getHeaderField("MWX-Native-Browser-Click");

                boolean isFANAd = false;
                boolean isUnityAd = false;
                boolean isVungleAd = false;
                // These are exact string matches. A class name that matches none leaves all three
                // flags false, and either of the two interstitial class names sets isFANAd.
                if (customEventClassName != null) {
                    if (customEventClassName.equals("com.cyreno.mwx.FacebookInterstitial") || customEventClassName.equals("com.mopub.mobileads.FacebookInterstitial")) {
                        isFANAd = true;
                    }
                    if (customEventClassName.equals("unity")) {
                        isUnityAd = true;
                    }
                    if (customEventClassName.equals("vungle")) {
                        isVungleAd = true;
                    }
                }

                String omEnabledStr = httpUrlConnection.getHeaderField("X-MWX-Enable-Om-Viewability");
                String omvendor = httpUrlConnection.getHeaderField("X-MWX-Om-Vendor-Values");

                StringBuilder responseStringBuilder = new StringBuilder();
                int bytesRead = 0;
                char[] buffer = new char[8092];
                bufferedInputStream = new BufferedInputStream(httpUrlConnection.getInputStream());
                // decode the stream as a whole, so a character split across reads stays whole
                InputStreamReader reader = new InputStreamReader(bufferedInputStream, "utf-8");
                // read returns -1 only at end of stream; zero-length reads add nothing.
                while ((bytesRead = reader.read(buffer)) != -1)
                {
                    if (bytesRead > 0)
                    {
                        responseStringBuilder.append(buffer, 0, bytesRead);
                    }
                }

                // Assign the response string from the server to the adResponse object
                if (responseStringBuilder.toString().isEmpty())
                {
                    adResponse.setErrorCode(MWXErrorCode.NO_FILL);
                }
                else
                {
                    String response = responseStringBuilder.toString().trim();
                    adResponse.setResponse(response);
                    adResponse.setClickTrackingUrl(clickthroughUrl);
                    adResponse.setImpressionTrackingUrl(imptrackerUrl);
                    // Tracker, failure and timeout headers are stored as raw strings, and missing
                    // headers are stored as null.
                    adResponse.setMWX2TrackerUrl(mwxTrackerUrl);
                    adResponse.setMWX2FailUrl(mwxFailUrl);
                    adResponse.setMWX2AdTimeout(mwxAdTimeout);

                    adResponse.setAdType(adType);

                    adResponse.setFANAd(isFANAd);
                    adResponse.setUnityAd(isUnityAd);
                    adResponse.setVungleAd(isVungleAd);
                    adResponse.setCustomData(customEventClassData);
                    adResponse.setCreativeId(creativeId);

                    adResponse.setRewardedCurrencyData(rewardedCurrencyData);
                    adResponse.setMWXNativeBrowserClick(nativeBrowserClickStr);

                    // Set OM
                    adResponse.setMWX2EnableOMViewability(omEnabledStr);
                    adResponse.setMWX2OMVendorValues(omvendor);

                    if (omEnabledStr != null && omEnabledStr.equals("1")) {
                        adResponse.setOMEnabled(true);
                    } else {
                        adResponse.setOMEnabled(false);
                    }

                    adResponse.setOMVendorValues(omvendor);

                    if (precacheRequiredStr != null && precacheRequiredStr.equals("1")) {
                        adResponse.setPrecacheRequired(true);
                    } else {
                        adResponse.setPrecacheRequired(false);
                    }

                    if (vastPlayerStr != null && vastPlayerStr.equals("1")) {
                        adResponse.setVASTVideoPlayer(true);
                    } else {
                        adResponse.setVASTVideoPlayer(false);
                    }
                }
            }
            else if (httpUrlConnection.getResponseCode() != 200)
            {
                adResponse.setErrorCode(MWXErrorCode.SERVER_ERROR);
            }
        }
        catch (Throwable t)
        {
            // A read or decode failure marks SERVER_ERROR but keeps whatever setters had already
            // run.
            adResponse.setErrorCode(MWXErrorCode.SERVER_ERROR);
            t.printStackTrace();
        }
        finally
        {
            // Closing the buffered stream also closes the connection's input stream that it wraps,
            // so the reader needs no separate close.
            if (bufferedInputStream != null)
            {
                try
                {
                    bufferedInputStream.close();
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
        }

        return adResponse;
    }
}
