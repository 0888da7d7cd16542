/*
 * Wraps the Open Measurement SDK so the ad code can report measurement for display and video ad
 * sessions. Every session and event method first checks isEnabled(), which combines a static
 * options switch, this instance's isEnabled flag and the process-wide sActivated flag that
 * activate() sets. A display ad goes through createDisplaySession, startDisplaySession,
 * recordWebImpressionEvent and endDisplaySession in that order. A video ad goes through
 * createVideoSession, startVideoSession, recordNativeImpressionEvent, any number of fireVideoEvent
 * calls and endVideoSession, and it needs the measurement script in the static omidJS, which
 * downloadJavascript fetches in the background beforehand. Failures while creating or starting a
 * session are caught, logged and switch this instance off so later calls return at once, while
 * failures in recording or ending are only logged.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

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

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MWX2OMManager {

    private static final String TAG = MWX2OMManager.class.getSimpleName();
    /**
     * Source of the measurement script that GetJavascriptFromNetworkTask downloads into omidJS; no
     * native video context can be built until that text has arrived.
     */
    private static final String OM_JS_URL = "https://om.vendor.example/v1.3/Service/omsdk-v1.js";

    /**
     * Skip offset, in seconds, given in the VAST properties of every video ad whose type is not
     * rewarded_video.
     */
    private static final int DEFAULT_SKIP_TIME = 5;
    /**
     * Static switch shared by all instances and set from outside through setEnableOMFromOptions;
     * it defaults to on.
     */
    private static boolean enableOMFromOptions = true;
    /**
     * Process-wide result of activate(); once it is true, later activate() calls skip the SDK call
     * entirely.
     */
    private static boolean sActivated = false;
    /**
     * Per-instance switch, off until setOmEnabled(true); the create and start methods turn it off
     * again when they fail.
     */
    private boolean isEnabled = false;

    private Context context;
    private String adType;
    /**
     * Playback state kept by fireVideoEvent: hasStarted lets a resume that arrives before any
     * start stand in for the start, isPaused keeps pause and resume reports paired, and isComplete
     * stops a skip from being reported after completion.
     */
    private boolean isComplete;
    private boolean hasStarted;
    private boolean isPaused;
    /**
     * Each quartile flag lets its event be sent at most once per playback; startVideoSession and
     * endVideoSession clear all three.
     */
    private boolean firstQuartileViewed = false;
    private boolean midpointViewed = false;
    private boolean thirdQuartileViewed = false;
    /**
     * JSON text with vendorKey, params and vendorURL entries, read by createVideoSession to build
     * the verification script resource.
     */
    private String vendorValues;

    // Display
    private AdSessionContext webAdSessionContext = null;
    /**
     * Built by createDisplaySession and consumed by startDisplaySession, so the create call has to
     * come first.
     */
    private AdSessionConfiguration webAdSessionConfiguration = null;

    // Video
    private AdSessionContext videoAdSessionContext = null;

    // AdSessions for both display and video ads
    private AdSession webAdSession = null;
    /**
     * The display session is created in startDisplaySession and the video session in
     * createVideoSession; each end method finishes its session and sets the field back to null.
     */
    private AdSession videoAdSession = null;

    /**
     * Chosen in createVideoSession from the ad type and passed along with the loaded event.
     */
    private VastProperties vProps = null;
    /**
     * Bound to the video session when it is created; while it is null, fireVideoEvent does
     * nothing.
     */
    private MediaEvents mediaEvents = null;
    private AdEvents adEvents;
    /**
     * Registered in startVideoSession and unregistered in endVideoSession so settings changes
     * during playback lead to volume reports.
     */
    private SettingsContentObserver settingsContentObserver;

    /**
     * The application context is taken from this context when activating the SDK and when
     * registering or removing the settings observer.
     */
    MWX2OMManager(Context context) {
        this.context = context;
    }

    /**
     * Turning the option off makes isEnabled() false for every instance, so all session and event
     * calls return at once.
     */
    public static void setEnableOMFromOptions(boolean enableOMFromOptions) {
        MWX2OMManager.enableOMFromOptions = enableOMFromOptions;
    }

    void setOmEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    /**
     * Activates the SDK at most once per process with the application context; the flag takes the
     * SDK's own isActive() answer, so a call that leaves the SDK inactive, or throws, keeps the
     * flag false and the next call tries again.
     */
    boolean activate() {
        try {
            if (!sActivated) {
                Omid.activate(this.context.getApplicationContext());
                sActivated = Omid.isActive();
                logEvent("activate", sActivated);
            }
        } catch (Exception e) {
            sActivated = false;
            logEvent("activate", false);
        }

        return sActivated;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    void setVendorValues(String vendorValues) {
        this.vendorValues = vendorValues;
    }

    //*** Display *****************************************************

    public void createDisplaySession(WebView webView, String omSdkVersion) {
        // Prepares the context and configuration for an HTML display ad shown in the given
        // WebView; the session itself is only made later by startDisplaySession.
        if (!isEnabled()) {
            return;
        }

        if (sActivated) {
            try {
                // The partner is identified by a fixed name together with the version string the
                // caller passes in.
                Partner partner = Partner.createPartner("ExamplePartner", omSdkVersion);
                // Set the AdSessionContext object up to contain the WebView
                webAdSessionContext = AdSessionContext.createHtmlAdSessionContext(partner, webView, "");
                // Set native as the owner
                Owner owner = Owner.NATIVE;
                // Impressions are owned by native code and reported through
                // recordWebImpressionEvent, while media events have no owner because a display
                // creative sends no video events.
                Owner mediaEventsOwner = Owner.NONE;
                // Creates an AdSessionConfiguration instance based on the creative type, impression type,
                // and the owner of the video and impression. Defines the SDK functionality
                webAdSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(CreativeType.HTML_DISPLAY,
                        ImpressionType.BEGIN_TO_RENDER, owner, mediaEventsOwner, false);

                logEvent("createDisplaySession", true);
            } catch (Exception e) {
                // Disabling here makes the start, impression and end calls that follow return at
                // once.
                isEnabled = false;
                logEvent("createDisplaySession", false);
            }
        }
    }

    /**
     * Creates the display AdSession from the pieces built by createDisplaySession unless one
     * already exists, declares the close button as a friendly obstruction so it is not counted
     * against viewability, registers the WebView and starts measuring; calling it again while a
     * session exists reuses that session and calls start on it again.
     */
    void startDisplaySession(WebView webView, ImageButton closeButton) {
        if (!isEnabled()) {
            return;
        }

        try {
            if (webAdSession == null) {
                // Set the AdSessionConfiguration and AdSessionContext instances on a new AdSession,
                // which is handled through the AdSession.createAdSession method.
                webAdSession = AdSession.createAdSession(webAdSessionConfiguration, webAdSessionContext);
            }

            // The close button is optional on this path; with a null button no obstruction is
            // declared.
            if (closeButton != null) {
                // Add the close button to the friendly obstructions list:
                webAdSession.addFriendlyObstruction(closeButton,
                        FriendlyObstructionPurpose.CLOSE_AD, null);
            }

            // Register the WebView to be measured
            webAdSession.registerAdView(webView);

            // Start the AdSession instance
            webAdSession.start();

            logEvent("startDisplaySession", true);
        } catch (Exception e) {
            isEnabled = false;
            logEvent("startDisplaySession", false);
        }

    }

    /**
     * Reports loaded and then an impression for the display session; if no session has been
     * started, nothing is sent to the SDK.
     */
    void recordWebImpressionEvent() {
        if (!isEnabled()) {
            return;
        }

        try {
            // To log AdEvents, first create an AdEvents instance.
            if (webAdSession != null) {
                // A fresh AdEvents object is created on each call instead of being kept in a
                // field.
                AdEvents adEvents = AdEvents.createAdEvents(webAdSession);
                // Inject the loaded() method
                adEvents.loaded();
                // Inject the impressionOccurred() method
                adEvents.impressionOccurred();
            }

            logEvent("recordWebImpressionEvent", true);
        } catch (Exception e) {
            logEvent("recordWebImpressionEvent", false);
        }
    }

    /**
     * Finishes the display session and clears it so a later startDisplaySession builds a new one;
     * the context and configuration from createDisplaySession are kept and reused.
     */
    public void endDisplaySession() {
        if (!isEnabled()) {
            return;
        }

        try {
            if (webAdSession != null) {
                webAdSession.finish();
                webAdSession = null;
                logEvent("endDisplaySession", true);
            }
        } catch (Exception e) {
            logEvent("endDisplaySession", false);
        }
    }

    //*** Video *****************************************************

    public void createVideoSession(View videoView, ImageButton closeButton, String omSdkVersion) {
        // Builds and configures the video AdSession in a single step; it needs an activated SDK,
        // non-empty vendorValues and the downloaded script in omidJS, and if a video session
        // already exists it leaves that session untouched.
        if (!isEnabled()) {
            return;
        }

        if (sActivated && (vendorValues != null && !vendorValues.isEmpty())) {

            try {
                Partner partner = Partner.createPartner("ExamplePartner", omSdkVersion);
                List<VerificationScriptResource> verificationScriptResources = new ArrayList<>();
                JSONObject vendorJsonObject = new JSONObject(vendorValues);
                // getString throws when any of the three keys is missing, which lands in the catch
                // below and disables the instance.
                String vendorKey = vendorJsonObject.getString("vendorKey");
                String params = vendorJsonObject.getString("params");
                String vendorURL = vendorJsonObject.getString("vendorURL");
                // Only a vendor URL containing this marker adds a verification script; otherwise
                // the list stays empty and the context is built without one.
                if (vendorURL.contains("validation-verification")) {
                    verificationScriptResources.add(
                            VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey,
                                    new URL(vendorURL),
                                    params));
                }
                // Without the script no new context is made; if none exists from an earlier call,
                // the block below is skipped and the method returns with no session while the
                // instance stays enabled.
                if (omidJS != null && !omidJS.isEmpty()) {
                    // Set the native AdSessionContext up with the downloaded OM SDK JS and verification scripts
                    videoAdSessionContext = AdSessionContext.createNativeAdSessionContext(partner, omidJS,
                            verificationScriptResources, null);
                }

                // Set native as the owner
                Owner owner = Owner.NATIVE;
                // Creates an AdSessionConfiguration instance based on the creative type, impression type,
                // and the owner of the video and impression. Defines the SDK functionality
                AdSessionConfiguration videoAdSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
                        CreativeType.VIDEO, ImpressionType.BEGIN_TO_RENDER, owner, owner, false);


                if (videoAdSession == null && videoAdSessionContext != null) {
                    // Set the AdSessionConfiguration and AdSessionContext instances on a new AdSession,
                    // which is handled through the AdSession.createAdSession method.
                    videoAdSession = AdSession.createAdSession(videoAdSessionConfiguration, videoAdSessionContext);
                    // Register the SurfaceView (or relevant AdView) to be measured
                    videoAdSession.registerAdView(videoView);
                    videoAdSession.addFriendlyObstruction(closeButton, FriendlyObstructionPurpose.CLOSE_AD, null);

                    // A rewarded_video ad is reported as non-skippable, any other type as
                    // skippable after DEFAULT_SKIP_TIME seconds; both are marked as autoplay and
                    // standalone.
                    if (adType.equals("rewarded_video")) {
                        vProps = VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE);
                    } else {
                        vProps = VastProperties.createVastPropertiesForSkippableMedia(DEFAULT_SKIP_TIME, true, Position.STANDALONE);
                    }

                    // fireVideoEvent depends on this object; it stays null if the block above was
                    // skipped.
                    mediaEvents = MediaEvents.createMediaEvents(videoAdSession);

                    logEvent("createVideoSession", true);
                }

            } catch (Exception e) {
                logEvent("createVideoSession", false);
                isEnabled = false;
            }
        } else {
            // Missing vendor data disables this instance, so every later video call is ignored.
            isEnabled = false;
            logEvent("createVideoSession - Invalid vendorValues", false);
        }
    }

    /**
     * Needs the session made by createVideoSession; if there is none, the start call throws and
     * the catch disables the instance. It resets the quartile flags so each can be sent once in
     * this playback.
     */
    void startVideoSession() {
        if (!isEnabled()) {
            return;
        }

        try {
            firstQuartileViewed = false;
            midpointViewed = false;
            thirdQuartileViewed = false;

            // Start the AdSession instance
            videoAdSession.start();

            // User Volume Change
            settingsContentObserver = new SettingsContentObserver(new Handler());
            // The observer watches everything under system settings, including descendants, on the
            // application context's resolver; endVideoSession removes it from that same resolver.
            context.getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsContentObserver);
            logEvent("startVideoSession", true);
        } catch (Exception e) {
            isEnabled = false;
            logEvent("startVideoSession", false);
        }
    }

    /**
     * Reports the video impression once a session exists; for video, the loaded report is sent
     * separately by fireVideoEvent(AD_LOADED) together with the VAST properties.
     */
    void recordNativeImpressionEvent() {
        if (!isEnabled()) {
            return;
        }

        try {
            // To log AdEvents, first create an AdEvents instance.
            if (videoAdSession != null) {
                adEvents = AdEvents.createAdEvents(videoAdSession);
                adEvents.impressionOccurred();
            }

            logEvent("recordNativeImpressionEvent", true);
        } catch (Exception e) {
            logEvent("recordNativeImpressionEvent", false);
        }
    }

    /**
     * Reports a volume change to the media events; the value sent is a fixed 1.0 and is not read
     * from the device.
     */
    private void fireEventAdjustVolume() {
        if (!isEnabled()) {
            return;
        }
        try {
            if (mediaEvents != null) {
                float volume = 1.0f;
                mediaEvents.volumeChange(volume);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a player event onto the matching media event; it does nothing until createVideoSession
     * has made mediaEvents, and exceptions are logged with their message without disabling the
     * instance.
     */
    public void fireVideoEvent(VideoEvent event) {
        if (!isEnabled()) {
            return;
        }

        if (mediaEvents != null) {
            try {
                float playerVolume;

                switch (event) {

                    case AD_LOADED:
                        // Triggers IAB Video Event: LoadedEvent
                        mediaEvents.loaded(vProps);
                        break;
                    case AD_STARTED:
                        // Marking the start stops a later AD_RESUMED without a pause from sending
                        // start again, and clearing isComplete lets a skip be reported once more.
                        hasStarted = true;
                        isComplete = false;
                        playerVolume = (float) 1.0;
                        // Triggers IAB Video Event: StartedEvent
                        mediaEvents.start(1, playerVolume);
                        break;
                    case AD_FIRST_QUARTILE:
                        if (!firstQuartileViewed) {
                            // Triggers IAB Video Event: FirstQuartileEvent
                            mediaEvents.firstQuartile();
                            firstQuartileViewed = true;
                        }
                        break;
                    case AD_MIDPOINT:
                        if (!midpointViewed) {
                            // Triggers IAB Video Event: MidpointEvent
                            mediaEvents.midpoint();
                            midpointViewed = true;
                        }
                        break;
                    case AD_THIRD_QUARTILE:
                        if (!thirdQuartileViewed) {
                            // Triggers IAB Video Event: ThirdQuartileEvent
                            mediaEvents.thirdQuartile();
                            thirdQuartileViewed = true;
                        }
                        break;
                    case AD_COMPLETE:
                        isComplete = true;
                        // Triggers IAB Video Event: CompleteEvent
                        mediaEvents.complete();
                        break;
                    // A pause is reported only when none is pending and before the third quartile
                    // has been seen; pauses after that point are dropped, and no resume follows
                    // them.
                    case AD_PAUSED:
                        // Triggers IAB Video Event: PauseEvent
                        if (!isPaused && !thirdQuartileViewed) {
                            mediaEvents.pause();
                            isPaused = true;
                        }
                        break;
                    // A resume clears a reported pause; with no pause pending and playback never
                    // started, it sends the start event through a recursive call instead, so a
                    // resume that arrives first yields start(1, 1.0) and sets hasStarted.
                    case AD_RESUMED:
                        // Triggers IAB Video Event: ResumeEvent
                        if (isPaused) {
                            mediaEvents.resume();
                            isPaused = false;
                        } else if (!hasStarted) {
                            fireVideoEvent(VideoEvent.AD_STARTED);
                        }
                        break;
                    // A skip that arrives after AD_COMPLETE is not reported.
                    case AD_SKIPPED:
                        if (!isComplete) {
                            mediaEvents.skipped();
                        }
                        break;
                    case AD_CLICKED:
                        mediaEvents.adUserInteraction(InteractionType.CLICK);
                        break;
                    // Volume changes go through fireEventAdjustVolume, the same path that the
                    // settings observer uses.
                    case AD_VOLUME_CHANGED:
                        fireEventAdjustVolume();
                        break;
                    default:
                        Log.d(TAG, "Unexpected video event: " + event.getEventName());
                        break;
                }
                // Success is logged even when a guard above held back the SDK call.
                logEvent("fireVideoEvent: " + event.getEventName(), true);
            } catch (Exception e) {
                logEvent("fireVideoEvent: " + event.getEventName() + " : " + e.getMessage(), false);
            }

        }
    }

    /**
     * Finishes the video session, drops its event objects, clears the quartile flags and removes
     * the settings observer; videoAdSessionContext and vProps are kept, so a later
     * createVideoSession can reuse the context.
     */
    public void endVideoSession() {
        if (!isEnabled()) {
            return;
        }

        try {
            if (videoAdSession != null) {
                videoAdSession.finish();
                videoAdSession = null;
                adEvents = null;
                mediaEvents = null;
                firstQuartileViewed = false;
                midpointViewed = false;
                thirdQuartileViewed = false;
                context.getApplicationContext().getContentResolver().unregisterContentObserver(settingsContentObserver);

                logEvent("endVideoSession", true);
            }
        } catch (Exception e) {
            logEvent("endVideoSession", false);
        }
    }

    /**
     * Writes a debug line such as "activate: SUCCESSFUL."; Locale.US keeps the formatting the same
     * on every device locale.
     */
    private void logEvent(String event, boolean success) {
        String s = success ? "SUCCESSFUL" : "FAILED";
        String logText = String.format(Locale.US, "%s: %s.", event, s);
        Log.d(TAG, logText);
    }

    /**
     * All three must hold: the global option, this instance's flag and activation of the SDK for
     * the process.
     */
    public boolean isEnabled() {
        return enableOMFromOptions && isEnabled && sActivated;
    }

    // JS
    static String omidJS = null;

    /**
     * Starts a background download only while no script is held; omidJS is set when the task
     * finishes, so createVideoSession has to run after that point to get a native context.
     */
    static void downloadJavascript() {
        if (omidJS == null || omidJS.isEmpty()) {
            new GetJavascriptFromNetworkTask().execute();
        }
    }

    /**
     * Reads the script text on a worker thread and hands it to onPostExecute on the main thread.
     */
    static class GetJavascriptFromNetworkTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL(OM_JS_URL);
                httpURLConnection = (HttpURLConnection) url.openConnection();

                StringBuilder jsBuilder = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // readLine strips line breaks, so each line gets a newline back; the text
                    // differs from the server's only in line endings, for example CRLF becoming
                    // LF.
                    jsBuilder.append(line).append('\n');
                }

                return jsBuilder.toString();

            } catch (Exception e) {
                Log.d("MBW", "Failed to download Omid JS", e);
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }

            // On failure null is returned, which leaves omidJS null so a later downloadJavascript
            // call tries again.
            return null;
        }

        @Override
        protected void onPostExecute(String js) {
            // Runs on the main thread, so the static field is written there after each download
            // finishes, whether or not it succeeded.
            omidJS = js;
        }

    }

    //*** Enums *****************************************************

    public enum VideoEvent {
        /**
         * Each event carries a numeric id and the name used in log lines; fireVideoEvent switches
         * on the constant itself, not on either value.
         */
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
            return this.eventName;
        }

        public Integer getId() {
            return id;
        }

    }

    /**
     * A non-static inner class, so it can reach this manager's state; any change under system
     * settings, not only to volume, triggers a volume report while the instance is enabled.
     */
    public class SettingsContentObserver extends ContentObserver {

        SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (isEnabled()) {
                fireEventAdjustVolume();
            }
        }
    }

}
