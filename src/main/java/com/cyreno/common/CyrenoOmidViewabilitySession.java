package com.cyreno.common;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.iab.omid.library.mobilityware.Omid;
import com.iab.omid.library.mobilityware.adsession.AdEvents;
import com.iab.omid.library.mobilityware.adsession.AdSession;
import com.iab.omid.library.mobilityware.adsession.AdSessionConfiguration;
import com.iab.omid.library.mobilityware.adsession.AdSessionContext;
import com.iab.omid.library.mobilityware.adsession.CreativeType;
import com.iab.omid.library.mobilityware.adsession.FriendlyObstructionPurpose;
import com.iab.omid.library.mobilityware.adsession.ImpressionType;
import com.iab.omid.library.mobilityware.adsession.Owner;
import com.iab.omid.library.mobilityware.adsession.Partner;
import com.iab.omid.library.mobilityware.adsession.VerificationScriptResource;
import com.iab.omid.library.mobilityware.adsession.media.InteractionType;
import com.iab.omid.library.mobilityware.adsession.media.MediaEvents;
import com.iab.omid.library.mobilityware.adsession.media.Position;
import com.iab.omid.library.mobilityware.adsession.media.VastProperties;
import com.cyreno.common.logging.MoPubLog;
import com.cyreno.mwx.VastVideoConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Tracks viewability of display and video ads through an Open Measurement SDK session. When the session is playable,
 * initialization starts downloading the Open Measurement javascript in the background. Failures are logged and
 * otherwise ignored, so the ad can still be shown.
 */
public class CyrenoOmidViewabilitySession {

    /**
     * Static, so every instance sees the result of the most recent activation. Creating a session
     * is skipped while it is false.
     */
    private static boolean sActivated;
    private Context context;
    private AdSessionContext webAdSessionContext = null;
    private AdSessionConfiguration webAdSessionConfiguration = null;
    private AdSessionContext videoAdSessionContext = null;
    private AdSessionConfiguration videoAdSessionConfiguration = null;
    private AdSession webAdSession = null;
    private AdSession videoAdSession = null;
    private VastProperties vProps = null;
    private String omidJS;
    private MediaEvents mediaEvents = null;
    private Boolean isEnabled;
    private Boolean isPlayable;

    public CyrenoOmidViewabilitySession(@NonNull Context context, @NonNull Boolean isEnabled, @NonNull Boolean isPlayable) {
        Preconditions.checkNotNull(context);
        // Both flags are unboxed each time they are checked, so they must not be null.
        this.isEnabled = isEnabled;
        this.isPlayable = isPlayable;
        initialize(context);
    }

    private void initialize(Context context) {
        // If session is not enabled just return.
        if (!isEnabled) {
            return;
        }

        try {
            // The application context is kept instead of the caller's context, so the session does
            // not hold on to an activity.
            this.context = context.getApplicationContext();

            // Activation runs before the download starts, and any exception from it is caught and
            // logged, so construction never fails because of the SDK.
            Omid.activate(this.context);
            sActivated = Omid.isActive();
            if (isPlayable) {
                // Downloads the Open Measurement javascript in the background; onPostExecute stores it
                new GetJavascriptFromNetworkTask().execute();
            }
            logEvent("initialize", true, true);
        } catch (Exception e) {
            logEvent("initialize", false, true);
        }
    }

    public boolean isActivated() {
        return sActivated;
    }

    /**
     * Creates an OM session for a display ad. This simply prepares the data and does not actually create a session.
     *
     * @param webView        the web view to track viewability for
     * @param partnerVersion the version of the current partner
     */
    public void createDisplaySession(@NonNull WebView webView, @NonNull String partnerVersion) {
        Preconditions.checkNotNull(webView);
        Preconditions.checkNotNull(partnerVersion);

        // If session is not enabled just return.
        if (!isEnabled) {
            return;
        }

        if (!sActivated) {
            return;
        }

        try {
            // Create the web session context
            webAdSessionContext = AdSessionContext.createHtmlAdSessionContext(Partner.createPartner("SamplePartner", partnerVersion), webView, "");

            // Create the web session configuration
            webAdSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
                    CreativeType.HTML_DISPLAY,
                    ImpressionType.BEGIN_TO_RENDER,
                    Owner.NATIVE,
                    Owner.NONE,
                    false);

            logEvent("create display session", true, true);
        } catch (Exception e) {
            logEvent("create display session", false, true);
        }
    }

    /**
     * Starts a viewability session for a display ad. At minimum, a session context and configuration should be prepared
     * before calling this method - otherwise it will be a no-op.
     *
     * @param webView the web view to start the session for, typically the same one used when preparing the session
     */
    public void startDisplaySession(@NonNull WebView webView) {
        // If session is not enabled just return.
        if (!isEnabled) {
            return;
        }
        try {
            // Initialize an OMID ad session with desired configuration and context
            if (webAdSession == null) {
                webAdSession = AdSession.createAdSession(webAdSessionConfiguration, webAdSessionContext);
            }

            // Register the web view that contains the ad
            webAdSession.registerAdView(webView);
            // Start the ad session.
            webAdSession.start();

            logEvent("start display session", true, true);
        } catch (Exception e) {
            logEvent("start display session", false, true);
        }
    }

    /**
     * Logs a web impression event. This is useful for display ads, either html or javascript. For video ads see
     * recordVideoEvent instead.
     */
    public void recordWebImpressionEvent() {
        // If session is not enabled just return.
        if (!isEnabled) {
            return;
        }

        try {
            if (webAdSession != null) {
                AdEvents mbwAdEvents = AdEvents.createAdEvents(webAdSession);
                // loaded() is sent before impressionOccurred(), on a fresh AdEvents object each
                // call. With no session, nothing is sent but success is still logged.
                mbwAdEvents.loaded();
                mbwAdEvents.impressionOccurred();
            }

            logEvent("record event", true, true);
        } catch (Exception e) {
            logEvent("record event", false, true);
        }
    }

    /**
     * Ends the current display session. Call this when an ad session is no longer needed, such as after a creative
     * closes for the final time.
     */
    public void endDisplaySession() {
        // If session is not enabled just return.
        if (!isEnabled) {
            return;
        }

        try {
            // End the session.
            if (webAdSession != null) {
                webAdSession.finish();
                // Clearing the field lets a later startDisplaySession create a new session from
                // the stored context and configuration.
                webAdSession = null;

                logEvent("end display session", true, true);
            }
        } catch (Exception e) {
            logEvent("end display session", false, true);
        }
    }

    /**
     * Creates an OM session for a video ad and registers the player view with it.
     *
     * @param partnerVersion       the version of the current partner
     * @param vastVideoConfig      the vast video config linked to the current ad
     * @param player               the view used for playing the video ad
     * @param playerPosition       the position of the video player
     * @param skipOffsetOverride   the offset after which the ad can be skipped
     */
    public void createVideoSession(@NonNull String partnerVersion, @NonNull VastVideoConfig vastVideoConfig, @NonNull final VideoView player, @NonNull Position playerPosition, @NonNull int skipOffsetOverride) {
        // If session is not enabled just return.
        if (!isEnabled) {
            return;
        }

        if (!sActivated) {
            return;
        }

        try {
            // Create the video session context
            Partner mbwPartner = Partner.createPartner("SamplePartner", partnerVersion);

            List<VerificationScriptResource> verificationScriptResources = new ArrayList<VerificationScriptResource>();


            String verificationVendorKey = vastVideoConfig.getmOmidVendorKey();
            String verificationParameters = vastVideoConfig.getmOmidVerificationParameters();
            List<String> resourceUrls = vastVideoConfig.getOmidJavascriptResources();
            // Any resource URL that does not parse makes the URL constructor throw, which abandons
            // creation of the whole video session, not just that resource.
            for (String resourceUrl : resourceUrls) {
                URL url = new URL(resourceUrl);

                // Only resources whose URL contains "validation-verification", and only when both
                // the vendor key and the parameters are present, become verification scripts.
                // Other URLs are parsed but not used.
                if (verificationVendorKey != null &&
                        verificationParameters != null &&
                        resourceUrl.contains("validation-verification")) {
                    VerificationScriptResource verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithParameters(
                            verificationVendorKey,
                            url,
                            verificationParameters
                    );
                    verificationScriptResources.add(verificationScriptResource);
                }
            }

            // The script is stored by the background download on the main thread, so a video
            // session created before it arrives, or after the download failed, gets no context.
            // The session is then not created and a failure is logged.
            if (omidJS != null && !omidJS.isEmpty()) {
                videoAdSessionContext = AdSessionContext.createNativeAdSessionContext(mbwPartner, omidJS, verificationScriptResources, null);
            }

            // Create the video session configuration
            videoAdSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
                    CreativeType.VIDEO,
                    ImpressionType.BEGIN_TO_RENDER,
                    Owner.NATIVE,
                    Owner.NATIVE,
                    false);

            // Initialize an OMID ad session with desired configuration and context
            if (videoAdSession == null && videoAdSessionConfiguration != null && videoAdSessionContext != null) {
                videoAdSession = AdSession.createAdSession(videoAdSessionConfiguration, videoAdSessionContext);

                // Register the root view (e.g. the video player) that contains the ad
                videoAdSession.registerAdView(player);

                // Set the configuration for the ad session
                vProps = VastProperties.createVastPropertiesForSkippableMedia(
                        skipOffsetOverride,
                        true /* isAutoPlay */,
                        playerPosition);

                // Media events exist only when a video session was created here, so
                // recordVideoEvent drops every event until then.
                mediaEvents = MediaEvents.createMediaEvents(videoAdSession);

                logEvent("create vido display session", true, true);
            } else {
                logEvent("failed to create video display session", false, true);
            }
        } catch (Exception e) {
            logEvent("failed to create video display session", false, true);
        }
    }

    /**
     * Starts a viewability session for a video ad. At minimum, a session context and configuration should be prepared
     * before calling this method - otherwise it will be a no-op.
     */
    public void startVideoSession() {
        // If session is not enabled just return.
        if (!isEnabled) {
            return;
        }
        try {
            // Start the ad session.
            videoAdSession.start();

            logEvent("start video display session", true, true);
        } catch (Exception e) {
            logEvent("start video display session", false, true);
        }
    }

    /**
     * Logs an impression event for a native (video) ad.
     */
    public void recordNativeImpressionEvent() {
        // If session is not enabled just return.
        if (!isEnabled) {
            return;
        }

        try {
            if (videoAdSession != null) {
                AdEvents adEvents = AdEvents.createAdEvents(videoAdSession);
                adEvents.impressionOccurred();
            }

            logEvent("record event - Impression", true, true);
        } catch (Exception e) {
            logEvent("record event", false, true);
        }
    }

    /**
     * Registers an {@link android.view.View} as a friendly obstruction for the video session, so that it is ignored
     * for the purposes of viewability calculation.
     *
     * @param view    the view to register as an obstruction
     * @param purpose the purpose for registering - see {@link FriendlyObstructionPurpose}
     */
    public void registerVideoObstruction(@NonNull View view, @NonNull FriendlyObstructionPurpose purpose) {
        // Unlike the other methods, this does not check isEnabled. It only acts once a video
        // session exists, and only IllegalArgumentException is caught.
        if (view != null) {
            if (videoAdSession != null) {
                try {
                    videoAdSession.addFriendlyObstruction(view, purpose, null);
                } catch (IllegalArgumentException exception) {
                    // Failed to register view as obstruction
                    logEvent("failed to add obstruction view", false, true);
                }
            }
        }
    }

    public void recordVideoEvent(VideoEvent videoEvent, int duration, float halfAWhile) {
        // If session is not enabled just return.
        if (!isEnabled) {
            return;
        }
        // Failures from the SDK are caught and logged by the inner handler, so the outer log still
        // reports success for that event.
        try {
            if (mediaEvents != null) {
                try {
                    switch (videoEvent) {
                        case AD_LOADED:
                            mediaEvents.loaded(vProps);
                            break;
                        case AD_STARTED:
                            // The video start is reported with the given duration and full player
                            // volume.
                            mediaEvents.start(duration, 1.0f);
                            break;
                        case AD_FIRST_QUARTILE:
                            mediaEvents.firstQuartile();
                            break;
                        case AD_MIDPOINT:
                            mediaEvents.midpoint();
                            break;
                        case AD_THIRD_QUARTILE:
                            mediaEvents.thirdQuartile();
                            break;
                        case AD_COMPLETE:
                            mediaEvents.complete();
                            break;
                        case AD_PAUSED:
                            mediaEvents.pause();
                            break;
                        case AD_RESUMED:
                            mediaEvents.resume();
                            break;
                        case AD_SKIPPED:
                            mediaEvents.skipped();
                            break;
                        case AD_CLICKED:
                            mediaEvents.adUserInteraction(InteractionType.CLICK);
                            break;
                        case AD_VOLUME_CHANGED:
                            // The volume is always reported as full, whatever the actual player
                            // volume is.
                            mediaEvents.volumeChange(1.0f);
                            break;
                        default:
                            MoPubLog.d("Unexpected video event: " + videoEvent.getEventName());
                    }
                } catch (Exception ex) {
                    MoPubLog.d("Video event " + videoEvent.getEventName() + " failed. " + ex.getMessage());
                }
            }
            logEvent("record event - " + videoEvent.getEventName(), true, true);

        } catch (Exception e) {
            logEvent("record event", false, true);
        }

    }

    /**
     * Ends the current video session. Call this when an ad session is no longer needed, such as after a creative closes
     * for the final time.
     */
    public void endVideoSession() {
        // If session is not enabled just return.
        if (!isEnabled) {
            return;
        }
        try {
            // End the session.
            if (videoAdSession != null) {
                videoAdSession.finish();
                // Clearing the field stops further impressions and obstruction registration
                // against the finished session.
                videoAdSession = null;

                logEvent("end video display session", true, true);
            }
        } catch (Exception e) {
            logEvent("end video display session", false, true);
        }

    }

    /**
     * Logs the success or failure of an Open Measurement event with the appropriate message and introductory phrase.
     *
     * @param eventDescription a short description of an Open Measurement event, e.g. "start display session"
     * @param eventSuccess     true if event succeeded, false if it failed
     * @param toDebug          true to log at verbose level, false to log at debug level
     */
    private void logEvent(@NonNull String eventDescription, @NonNull Boolean eventSuccess, boolean toDebug) {
        Preconditions.checkNotNull(eventDescription);

        // Nothing to log without a result
        if (eventSuccess == null) {
            return;
        }

        // For example, a failed "start display session" produces "OM viewability event: failed to
        // start display session."
        String eventSuccessMessage = eventSuccess ? "" : "failed to ";
        String message = String.format(Locale.US, "%s viewability event: %s%s.", "OM", eventSuccessMessage, eventDescription);
        // Every call in this class passes true, so messages are logged at verbose level.
        if (toDebug) {
            MoPubLog.v(message);
        } else {
            MoPubLog.d(message);
        }
    }

    /**
     * Fetches the Open Measurement javascript off the main thread. The result, or null on any
     * failure, is assigned to omidJS in onPostExecute.
     */
    private class GetJavascriptFromNetworkTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... data) {
            HttpURLConnection urlConnection = null;
            try {
                URL jsSource = new URL("https://om.adsdk.example/v1.3/Service/omsdk-v1.js");

                urlConnection = (HttpURLConnection) jsSource.openConnection();
                StringBuilder jsSourceBuilder = new StringBuilder();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Each line gets a trailing newline, so the script keeps its line breaks and
                    // always ends with one.
                    jsSourceBuilder.append(line).append('\n');
                }

                return jsSourceBuilder.toString();
            } catch (Exception e) {
                Log.d("MBW", "Failed to download Omid JS", e);
            } finally {
                // The connection is disconnected whether the read succeeded or threw.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return null;
        }

        protected void onPostExecute(String result) {
            omidJS = result;
        }

    }

    /**
     * Event names appear in log messages. The ids run from 1 to 11 in declaration order.
     */
    public enum VideoEvent {
        AD_LOADED(1, "LoadedEvent"),
        AD_STARTED(2, "StartedEvent"),
        AD_FIRST_QUARTILE(3, "FirstQuartileEvent"),
        AD_MIDPOINT(4, "MidpointEvent"),
        AD_THIRD_QUARTILE(5, "ThirdQuartileEvent"),
        AD_COMPLETE(6, "CompleteEvent"),
        AD_PAUSED(7, "PausedEvent"),
        AD_RESUMED(8, "ResumeEvent"),
        AD_SKIPPED(9, "SkippedEvent"),
        AD_CLICKED(10, "ClickEvent"),
        AD_VOLUME_CHANGED(11, "VolumeChangeEvent");

        private Integer id;
        private String eventName;

        VideoEvent(Integer id, String eventName) {
            this.id = id;
            this.eventName = eventName;
        }

        public String getEventName() {
            return eventName;
        }

        public Integer getId() {
            return id;
        }

    }

}
