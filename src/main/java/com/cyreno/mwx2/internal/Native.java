/*
 * Loads one native ad: loadAd asks the ad server for the ad's texts and tracker URLs, then
 * downloads the icon, and nativeAdLoaded is called only once the icon has been decoded. A parse
 * error, a request error or an icon that cannot be fetched or decoded calls nativeAdError instead.
 * After loading, the caller reads texts and images through the getters and reports impression(),
 * click() and privacyClick(); impression and click send their tracker URLs as background GET
 * requests whose responses are ignored. All ad data lives in instance fields written by the
 * response and image callbacks.
 */
package com.cyreno.mwx2.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.cyreno.mwx2.MWXBrowser;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.R;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class Native {

    private Context context;
    private String primaryHost;
    private String unitId;
    private String assets;
    private String keywords;

    private String click;
    private String clickTracker;
    private String ctaText;
    private String impTrackerUrls;
    private String iconImageUrl;
    private byte[] iconImage;
    private byte[] mainImage;
    private byte[] privacyImage;
    private String mainText;
    private String title;
    private NativeAdListener nativeAdListener;
    private String privacyClickUrl;
    private String mwxNativeBrowserClick;

    public interface NativeAdListener {
        void nativeAdLoaded();

        void nativeAdError();
    }

    /**
     * Also publishes the context through the static MWXSettings.context, which each new Native
     * overwrites; the default asset list asks for the call-to-action text, title, icon image and
     * body text.
     */
    public Native(Context context, String unitId, NativeAdListener listener) {
        MWXSettings.context = context;

        this.context = context;
        this.unitId = unitId;
        this.assets = "ctatext,title,iconimage,text";
        this.nativeAdListener = listener;
    }

    public void setHostname(String hostname) {
        if (hostname != null && hostname.length() > 0) {
            this.primaryHost = hostname;
            if (!this.primaryHost.startsWith("http")) {
                this.primaryHost = "https://" + this.primaryHost;
            }

            if (!this.primaryHost.endsWith("/m/ad")) {
                this.primaryHost = this.primaryHost + "/m/ad";
            }
        }
    }

    public void setAssets(String assets) {
        this.assets = assets;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    /**
     * Sends the request asynchronously; keywords and assets reach the URL builder as the map's
     * toString form, such as {q=cards, assets=ctatext,title,iconimage,text}, with the key order
     * set by the HashMap.
     */
    public void loadAd() {

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("q", this.keywords);
        headers.put("assets", this.assets);

        AdRequestUrlBuilder adRequestUrlBuilder = new AdRequestUrlBuilder(this.context, this.primaryHost, this.unitId, headers.toString());

        new DefaultRequestHandler(adRequestUrlBuilder, new AdResponseHandler() {
            @Override
            public void processResponse(AdResponse response) {
                try {
                    // getString throws when clktracker, clk, ctatext, text, title, imptracker or
                    // iconimage is missing, and the catch then reports an error; privacyclkurl is
                    // optional and falls back to a default page.
                    mwxNativeBrowserClick = response.getMWXNativeBrowserClick();

                    JSONObject jsonObject = new JSONObject(response.getResponse());
                    clickTracker = jsonObject.getString("clktracker");
                    click = jsonObject.getString("clk");
                    ctaText = jsonObject.getString("ctatext");
                    mainText = jsonObject.getString("text");
                    privacyClickUrl = jsonObject.optString("privacyclkurl", null);
                    if (privacyClickUrl == null) privacyClickUrl = "https://www.vendor.example/privacy";
                    title = jsonObject.getString("title");
                    JSONArray array = jsonObject.getJSONArray("imptracker");
                    // Only the first impression tracker is kept; an empty array leaves
                    // impTrackerUrls as it was, so impression() may send nothing.
                    if (array.length() > 0) {
                        impTrackerUrls = array.getString(0);
                    }
                    iconImageUrl = jsonObject.getString("iconimage");
                    // nativeAdLoaded waits for this download, so the listener is told of success
                    // only once the icon is ready.
                    new DownloadImageTask().execute(iconImageUrl); // Load basic ad response information first
                } catch (Throwable t) {
                    if (nativeAdListener != null) {
                        nativeAdListener.nativeAdError();
                    }
                }
            }

            @Override
            public void processError(AdResponse response) {
                Log.i("MWX2", "processError: " + response.getErrorCode().getDescription() + "\n" + response.getUrl());
                if (nativeAdListener != null) {
                    nativeAdListener.nativeAdError();
                }
            }
        }, MWXContextualParamsUtil.AdType.MWX_NATIVE).execute(RequestData.getInstance(this.context));
    }

    /**
     * Sends the impression tracker in the background; with no tracker it does nothing.
     */
    public void impression() {
        try {
            if (impTrackerUrls == null) return;
            new OpenUrlTask().execute(impTrackerUrls);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Opens the click target and then sends the click tracker, even if opening the target threw;
     * with no click URL, neither happens.
     */
    public void click() {
        if (click == null) return;

        try {
            Uri uri = Uri.parse(click);
            if (context != null) {
                if (uri.getScheme() != null && uri.getScheme().equals("mopubnativebrowser")) {
                    String uriString = uri.getQueryParameter("url");
                    Uri decodedUri = Uri.parse(Uri.decode(uriString));
                    context.startActivity(new Intent(Intent.ACTION_VIEW, decodedUri));
                } else {
                    // An http or https link opens through MWXBrowser unless the response flagged
                    // native-browser clicks with "1"; other schemes, or that flag, go to an
                    // external intent. The Activity cast needs an Activity context, and otherwise
                    // the catch leaves only the tracker call.
                    if (!mwxNativeBrowserClick.equals("1") && uri.getScheme().toLowerCase().startsWith("http")) {
                        MWXBrowser.open(context, Uri.decode(uri.toString()));
                        ((Activity) context).overridePendingTransition(0, 0); // Disable animation
                    } else {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        clickTracker();
    }

    private void clickTracker() {
        try {
            if (clickTracker == null) return;
            new OpenUrlTask().execute(clickTracker);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The URL comes from the response or the default page, so it is null only until a response has
     * been parsed.
     */
    public void privacyClick() {
        if (privacyClickUrl == null) return;
        MWXBrowser.open(context, Uri.decode(privacyClickUrl));
        ((Activity) context).overridePendingTransition(0, 0); // Disable animation
    }

    public byte[] getIconImage() {
        return iconImage;
    }

    public byte[] getMainImage() {
        return mainImage;
    }

    public String getMainText() {
        return mainText;
    }

    public String getTitleText() {
        return title;
    }

    public String getCallToActionText() {
        return ctaText;
    }

    /**
     * Re-encodes the bundled privacy icon as PNG bytes on each call and stores them in
     * privacyImage; the quality value is ignored for PNG.
     */
    public byte[] getPrivacyImage() {
        Bitmap bitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.mpdaa_icon)).getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        privacyImage = byteArray;
        return byteArray;
    }

    public void displayFinished() {
    }

    /**
     * Downloads the icon on a worker thread and stores it as PNG bytes in iconImage; the Boolean
     * result tells onPostExecute which listener method to call.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... urls) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(urls[0]);

                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                // The response may not be a decodable image
                if (bitmap == null) {
                    return false;
                }
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                iconImage = stream.toByteArray();
                // Recycling frees the decoded pixels now that the PNG bytes are held.
                bitmap.recycle();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (!result) {
                    // the icon could not be had: the ad is not complete
                    if (nativeAdListener != null) {
                        nativeAdListener.nativeAdError();
                    }
                    return;
                }

                if (nativeAdListener != null) {
                    nativeAdListener.nativeAdLoaded();
                }

                Log.i("MWX2", "DownloadImageTask: " + iconImage.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a GET to one tracker URL and discards the response; failures are only printed.
     */
    private static class OpenUrlTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... urls) {
            try {
                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpGet httpget = new HttpGet(urls[0]);
                httpclient.execute(httpget);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}
