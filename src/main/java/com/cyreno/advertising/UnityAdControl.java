/*
 * Connects a Unity game to the AdControl2 ad controller and passes calls and events between them.
 * The constructor stores the activity and listener, builds AdParams2, then creates AdControl2 on
 * the UI thread. It registers this object for parameter changes and schedules a one-time readiness
 * check. Until adControl exists, settings such as logging, CCPA choices, demographic ads and
 * rewarded activation are saved in flags, and the creating runnable applies them. After that,
 * banner, interstitial, rewarded and native-ad calls are forwarded to AdControl2, and its
 * callbacks reach UnityAdControlListener on the UI thread. The activity and the last constructed
 * instance are kept in static fields shared by all code.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.mopub.common.util.Drawables;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdControl2 gets this object as its activity, as its test listener when testInfo is set, and as a
 * listener on its AdParams2, so callbacks such as paramsChanged, adDismissed, adRewarded and the
 * request results end up in the methods below.
 */
public class UnityAdControl implements MWActivity, ParamListener, MWAdEvents, AdTestListener2 {
    /**
     * Assigned inside the runnable that the constructor posts to the UI thread and read from other
     * threads, hence volatile; it stays null until that runnable has run, which is why most public
     * methods check it.
     */
    private volatile AdControl2 adControl;
    private UnityAdControlListener unityListener;
    /**
     * Starts true in the constructor, is changed only by setSound, and is reported to AdControl2
     * through isSoundOn.
     */
    private boolean sounds;
    /**
     * Set by each showBanner call and cleared when the first banner load is reported or by
     * clearBanner, so adBannerReady fires at most once per show request.
     */
    private boolean bannerDidShow;
    /**
     * The view returned by adControl.getBanner; once it is non-null, later showBanner calls only
     * reposition it instead of building a new one.
     */
    private View banner;
    /**
     * Holder for the gravity mode, added over the whole content area; bannerLayoutExact and
     * bannerPopup below belong to the exact-position popup mode.
     */
    private RelativeLayout bannerLayout;
    private RelativeLayout bannerLayoutExact;
    private PopupWindow bannerPopup;
    /**
     * Pixel offsets handed to the popup; showBanner(x, y) converts them from dip, and
     * showBanner(position) sets them from the notch insets.
     */
    private int bannerX;
    private int bannerY;
    /**
     * Grid index 0 to 6 (top row, centre, bottom row), or -1 when the banner is placed at explicit
     * coordinates.
     */
    private int bannerPosition;
    /**
     * At most one native request at a time; null means none is running, and it is cleared only by
     * isNativeAdError on error or by nativeDisplayAdFinished.
     */
    private volatile ACNativeAdRequest nativeAdRequest;
    /**
     * Filled by loadNativeImages, possibly on a background download thread, so these fields are
     * volatile.
     */
    private volatile MWByteArrayBuffer nativeIconImage;
    private volatile MWByteArrayBuffer nativePrivacyImage;
    private String unityVersion;
    private boolean logging;
    /**
     * Stops adparamsReadyCheck from announcing readiness again once notifyUnityReady has run.
     */
    private boolean adparamsReadyCalled;
    /**
     * Chooses the PopupWindow path instead of the full-screen layout; showBanner(position) forces
     * it to true once a display cutout is found.
     */
    private boolean bannerExactPosition;
    /**
     * Safe-inset heights in pixels from the display cutout, set by testForNotch; both stay 0 when
     * no cutout is reported.
     */
    private int topNotch;
    private int bottomNotch;
    /**
     * These four flags record calls made while adControl was still null, and the constructor's
     * UI-thread runnable replays them.
     */
    private boolean needActivateReward;
    private boolean callOptIn;
    private boolean callOptOut;
    private boolean demoAds;

    /**
     * Intentionally does nothing here.
     */
    public void setNoStartStop() {}

    /**
     * Stores the last code passed to adRewarded so the runnable posted by rewardOnUIThread can
     * read it.
     */
    private int rewardedErrorCode;

    /**
     * Static and shared; the constructor always overwrites it, while setActivity fills it only
     * when it is still null.
     */
    protected static Activity activity;
    /**
     * Points to the most recently constructed object and is passed to AdControl2 as its activity
     * and listener.
     */
    protected static UnityAdControl instance;

    public UnityAdControl() {
    }

    /**
     * Keeps the first activity supplied and ignores later ones; only the constructor replaces an
     * existing value.
     */
    public static void setActivity(Activity actvy) {
        if (activity == null) {
            activity = actvy;
        }
    }

    public void revokeConsent() {
        if (adControl != null) {
            adControl.revokeConsent();
        }
    }

    /**
     * Static pass-through, so it can be called before any instance exists.
     */
    public static void setCyreNoID(String mwID) {
        AdControl2.setCyreNoID(mwID);
    }

    /**
     * Reads UnityPlayer.currentActivity by reflection and only logs when it differs from the
     * stored activity. Any failure, such as the Unity class being absent, is caught and printed,
     * and nothing is changed.
     */
    public void verifyActivity() {
        try {
            Log.e("UnityAdControl", "verifyActivity");

            Class<?> player = Class.forName("com.unity3d.player.UnityPlayer");
            Activity unity_activity = (Activity) player.getField("currentActivity").get(player);

            if (unity_activity != UnityAdControl.activity)
                Log.e("UnityAdControl", "current activity is different than saved activity");
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds AdControl2 on the UI thread and then blocks the caller for at most 10 × 50 ms = 500
     * ms until adControl is set. When called on the UI thread, runOnUiThread runs the runnable
     * immediately, so the wait loop is skipped. From another thread, the constructor can return
     * while adControl is still null, and the null checks and deferred flags handle that case.
     */
    public UnityAdControl(Activity mainActivity, UnityAdControlListener listener, final String paramTitle, final boolean testInfo, final boolean euUser, final boolean subjectToGDPR, String version) {
        UnityAdControl.activity = mainActivity;
        unityListener = listener;
        instance = this;
        bannerDidShow = false;
        sounds = true;
        unityVersion = version;

        // Created on the calling thread and stored in a static field of MWAdNetController before
        // AdControl2 exists.
        MWAdNetController.adParams = new AdParams2(UnityAdControl.activity, paramTitle, true);

        UnityAdControl.activity.runOnUiThread(new Runnable() {
            public void run() {
                // Reset so that readiness can be announced for this newly created controller.
                adparamsReadyCalled = false;

                // With testInfo, this object is also registered as AdControl2's test listener,
                // which routes requestSuccessfull and requestFailed here.
                if (testInfo)
                    adControl = new AdControl2( instance, paramTitle, instance, euUser, subjectToGDPR);
                else
                    adControl = new AdControl2( instance, paramTitle, null, euUser, subjectToGDPR);

                adControl.setUnity(true, unityVersion);

                // Applies a setLogging(true) call made before the controller existed.
                if (logging) {
                    adControl.setLogging(true);
                }
                // Replays CCPA calls made before creation; if both were made, opt-in runs first
                // and opt-out last, and any exception is ignored.
                try {
                     if (callOptIn) {
                         adControl.optInCCPA();
                     }
                     if (callOptOut) {
                         adControl.optOutCCPA();
                     }
                } catch (Throwable ee) {
                }
                // Replays allowDemographicAds when it was called before creation.
                if (demoAds) {
                    adControl.allowDemographicAds();
                }

                // Registering here means paramsChanged is called later, while the delayed check
                // covers parameters that are already ready 250 ms after setup.
                adControl.getAdParams().addListener(instance);
                adControl.getController().handler.postDelayed(adparamsReadyCheck, 250);
                adControl.setAudioManager((AudioManager) UnityAdControl.activity.getSystemService(Context.AUDIO_SERVICE));

                // Runs a rewarded-ad activation that was requested while adControl was still null.
                if (needActivateReward) {
                    activateRewardedAd();
                }
            }
        });
        // Polling loop: 10 sleeps of 50 ms each, so it waits no longer than about half a second.
        int count = 0;
        while (adControl == null && count < 10) {
            count++;
            try { Thread.sleep(50); } catch (Throwable ee) { }
        }
    }

    /**
     * Runs once on the controller's handler; it removes any queued copy of itself and, if the
     * parameters are ready and not yet announced, posts notifyUnityReady. It does not reschedule
     * itself, so parameters that become ready later reach Unity only through paramsChanged.
     */
    private Runnable adparamsReadyCheck = new Runnable() {
        public void run() {
            try {
                adControl.getController().handler.removeCallbacks(adparamsReadyCheck);
                if (adControl.getAdParams().ready && !adparamsReadyCalled) {

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                notifyUnityReady();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sets the flag only when a listener exists, so with no listener a later check can still
     * announce readiness.
     */
    void notifyUnityReady() {
        if (unityListener != null) {
            adparamsReadyCalled = true;
            unityListener.adParamsReady();
        }
    }

    /**
     * Notifies Unity on every parameter change without checking adparamsReadyCalled, so
     * adParamsReady can arrive more than once.
     */
    public void paramsChanged() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                notifyUnityReady();
            }
        });
    }

    /**
     * Ignored before adControl exists; unlike setLogging, the value is not saved for later.
     */
    public void setListenerTimeout(int value) {
        if (adControl != null) {
            AdParams2 adparams = adControl.getAdParams();
            if (adparams != null)
                adparams.setListenerTimeout(value);
        }
    }

    /**
     * Also saves the value so the constructor's runnable can apply it if the controller is not
     * created yet.
     */
    public void setLogging(boolean log) {
        if (adControl != null) {
            adControl.setLogging(log);
        }
        logging = log;
    }

    /**
     * Returns a fixed message before initialisation instead of null.
     */
    public String getCachedAdInfo() {
        if (adControl != null)
            return adControl.getCachedAdInfo();
        return "AdControl not initialized";
    }

    /**
     * Each removal has its own try, so a failure cancelling one stage still lets the other be
     * cancelled.
     */
    private void clearDisplayTimeout() {
        try {
            adControl.getController().handler.removeCallbacks(displayTimeoutTask1);
        }
        catch (Throwable e) {
        }
        try {
            adControl.getController().handler.removeCallbacks(displayTimeoutTask2);
        }
        catch (Throwable e) {
        }
    }

    /**
     * Two-stage watchdog: for example, with unityDisplayTimeout 4000, stage one runs after 2000
     * ms; if no ad is showing, stage two runs 2000 ms later and reports adDisplayTimeout, 4000 ms
     * in total. A timeout under 1000 or a missing listener turns it off.
     */
    private void setupDisplayTimeout() {
        if (unityListener == null)
            return;

        int timeout = adControl.getController().unityDisplayTimeout;

        if (timeout < 1000)
            return;

        try {
            adControl.getController().handler.postDelayed(displayTimeoutTask1, timeout / 2);
        }
        catch (Throwable e) {
        }
    }

    /**
     * First half: if an ad is already displaying the watchdog stops here; otherwise it schedules
     * the second half.
     */
    private Runnable displayTimeoutTask1 = new Runnable() {
        public void run() {
            clearDisplayTimeout();

            if (adControl.isAdDisplaying())
                return;

            try {
                adControl.getController().handler.postDelayed(displayTimeoutTask2, adControl.getController().unityDisplayTimeout / 2);
            }
            catch (Throwable e) {
            }
        }
    };
    /**
     * Second half: checks the listener and display state again before reporting the timeout to
     * Unity on the UI thread.
     */
    private Runnable displayTimeoutTask2 = new Runnable() {
        public void run() {
            clearDisplayTimeout();

            if (unityListener == null)
                return;

            if (adControl.isAdDisplaying())
                return;

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    unityListener.adDisplayTimeout();
                }
            });
        }
    };

    /**
     * Maps the grid index 0 to 6 to layout gravity; any other value, including -1, falls back to
     * top-left.
     */
    private void setBannerGravity(int position) {
        switch (position) {
            case 0:
                bannerLayout.setGravity(Gravity.TOP | Gravity.LEFT);
                break;
            case 1:
                bannerLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                break;
            case 2:
                bannerLayout.setGravity(Gravity.TOP | Gravity.RIGHT);
                break;
            case 3:
                bannerLayout.setGravity(Gravity.CENTER);
                break;
            case 4:
                bannerLayout.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                break;
            case 5:
                bannerLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                break;
            case 6:
                bannerLayout.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                break;
            default:
                bannerLayout.setGravity(Gravity.TOP | Gravity.LEFT);
        }
    }

    /**
     * The first successful call gets the banner view, wraps it in a full-screen RelativeLayout
     * placed over the activity content, and uses gravity to put it in the chosen spot. Later calls
     * only change the gravity. If getBanner returns null, nothing is added and the next call tries
     * again; exceptions are ignored.
     */
    private void showBannerOnUIThread() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (banner == null) {
                        banner = adControl.getBanner(activity);
                        if (banner != null) {
                            bannerLayout = new RelativeLayout(getActivity());
                            setBannerGravity(bannerPosition);
                            bannerLayout.addView(banner);
                            // MATCH_PARENT in both directions makes the gravity apply to the whole
                            // content area rather than to the banner's own size.
                            activity.addContentView(bannerLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                            bannerLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        setBannerGravity(bannerPosition);
                    }
                }
                catch (Throwable t) {
                }
            }
        });
    }

    private void handleShowBanner() {
        try {
            showBannerOnUIThread();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts dip to pixels with the display density and truncates the result; for example, 50
     * dip at density 2.75 is 137.5, which becomes 137 px.
     */
    private int convertDipToPx(Context context, int dip) {
        Resources r = context.getResources();
        int px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dip,
                r.getDisplayMetrics()
        );
        return px;
    }
    /**
     * Calls PopupWindow's setWindowLayoutType by reflection; if that fails, the popup simply keeps
     * its default window type.
     */
    public static void setPopUpWindowLayoutType(PopupWindow popUpWindow, int type) {
        try {
            Method method = PopupWindow.class.getDeclaredMethod("setWindowLayoutType", new Class[]{int.class});
            method.setAccessible(true);
            method.invoke(popUpWindow, type);

        }
        catch (Throwable e) {

        }
    }

    /**
     * The first successful call puts the banner in a popup of fixed size (728×90 dip on tablets,
     * 320×50 dip otherwise) and shows it over the decor view using position gravity plus the
     * bannerX and bannerY offsets. Later calls only move the existing popup; in update, -1 keeps
     * the current width and height and true forces the update.
     */
    private void showBannerExactOnUIThread() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (banner == null) {
                        banner = adControl.getBanner(activity);
                        if (banner != null) {
                            bannerLayoutExact = new RelativeLayout(activity);
                            bannerLayoutExact.setGravity(getGravityFromPosition(bannerPosition));
                            bannerLayoutExact.addView(banner);
                            if (MWAdNetController.tablet)
                                bannerPopup = new PopupWindow(bannerLayoutExact, convertDipToPx(activity, 728), convertDipToPx(activity, 90));
                            else
                                bannerPopup = new PopupWindow(bannerLayoutExact, convertDipToPx(activity, 320), convertDipToPx(activity, 50));

                            final int flags = activity.getWindow().getAttributes().flags;
                            bannerPopup.getContentView().setSystemUiVisibility(flags);

                            // A sub-panel type attaches the popup as a child window of the
                            // activity's window.
                            setPopUpWindowLayoutType(bannerPopup, WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
                            bannerPopup.showAtLocation(activity.getWindow().getDecorView().getRootView(), getGravityFromPosition(bannerPosition), bannerX, bannerY);
                        }
                    }
                    else {
                        if (bannerPopup != null) {
                            bannerPopup.update(bannerX, bannerY, -1, -1, true);
                        }
                    }
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void handleShowBannerExact() {
        try {
            showBannerExactOnUIThread();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Only on API 28 or later does this read the cutout's safe top and bottom insets; on older
     * systems, or when the window has no insets yet, both values stay 0.
     */
    private void testForNotch() {
        topNotch = 0;
        bottomNotch = 0;
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
                if (insets != null) {
                    DisplayCutout cutout = insets.getDisplayCutout();

                    if (cutout != null) {
                        topNotch = cutout.getSafeInsetTop();
                        bottomNotch = cutout.getSafeInsetBottom();
                    }
                    else
                        Log.e("UnityAdControl", "DisplayCutout is null");
                }
                else
                    Log.e("UnityAdControl", "WindowInsets is null");
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs exact mode. The coordinates are given in dip, for example x = 10 at density 3 becomes
     * 30 px. Position -1 maps to Gravity.NO_GRAVITY in getGravityFromPosition, so the offsets are
     * not measured from a grid anchor.
     */
    public void showBanner(int x, int y) {
        if (!bannerExactPosition) {
            Log.e("UnityAdControl", "must call setBannerExactPosition first");
            return;
        }
        bannerDidShow = true;
        bannerX = convertDipToPx(activity, x);
        bannerY = convertDipToPx(activity, y);
        bannerPosition = -1;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                handleShowBannerExact();
            }
        });
    }

    /**
     * Keep this value the same between showBanner and clearBanner, because handleClearBanner uses
     * it to decide which layout to detach.
     */
    public void setBannerExactPosition(boolean exact) {
        bannerExactPosition = exact;
    }

    /**
     * Any cutout switches to exact mode for all later calls. In that mode, the top row (0 to 2)
     * uses the top inset as y, the bottom row (4 to 6) uses the negated bottom inset, and the
     * centre or any other value uses 0. For example, a top inset of 80 px with position 1 gives
     * bannerY = 80.
     */
    public void showBanner(int in_bannerPosition) {
        try {
            testForNotch();
            if (topNotch > 0 || bottomNotch > 0) {
                bannerExactPosition = true;
            }
            bannerDidShow = true;
            bannerPosition = in_bannerPosition;
            if (bannerExactPosition) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        bannerX = 0;
                        if (bannerPosition >= 0 && bannerPosition <= 2)
                            bannerY = topNotch;
                        else if (bannerPosition >= 4 && bannerPosition <= 6)
                            bannerY = -bottomNotch;
                        else
                            bannerY = 0;

                        handleShowBannerExact();
                    }
                });
            }
            else {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        handleShowBanner();
                    }
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the popup, tells the controller to clear its banner, and detaches the views of
     * whichever mode is active. All four references are then cleared even after an exception, so
     * the next showBanner builds a new banner.
     */
    private void handleClearBanner() {
        try {
            if (bannerPopup != null)
                bannerPopup.dismiss();

            adControl.clearBanner();
            if (bannerExactPosition) {
                if (bannerLayoutExact != null) {
                    if (banner != null)
                        bannerLayoutExact.removeView(banner);
                    final ViewGroup parent = (ViewGroup) bannerLayoutExact.getParent();
                    if (parent != null)
                        parent.removeView(bannerLayoutExact);
                }
            }
            else {
                if (bannerLayout != null) {
                    if (banner != null)
                        bannerLayout.removeView(banner);
                    final ViewGroup parent = (ViewGroup) bannerLayout.getParent();
                    if (parent != null)
                        parent.removeView(bannerLayout);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        bannerLayout = null;
        banner = null;
        bannerPopup = null;
        bannerLayoutExact = null;
    }

    /**
     * Clearing bannerDidShow on the UI thread stops a banner that finishes loading later from
     * triggering adBannerReady.
     */
    public void clearBanner() {
        try {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    bannerDidShow = false;

                    handleClearBanner();
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the density of the default display, for example 2.0 for a 2x screen.
     */
    private float getScreenDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        UnityAdControl.activity.getWindowManager().getDefaultDisplay().getMetrics( metrics);
        return metrics.density;
    }

    /**
     * Only the first load after a showBanner is reported; later loads stay silent until showBanner
     * is called again.
     */
    private void onBannerLoadedOnUIThread() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (unityListener != null && bannerDidShow) {
                    bannerDidShow = false;
                    unityListener.adBannerReady();
                }
            }
        });
    }

    /**
     * Intentionally empty: banner failures are not passed on to Unity.
     */
    protected void onBannerFailed() {
    }

    protected void onBannerLoaded() {
            onBannerLoadedOnUIThread();
    }

    /**
     * Starts the display watchdog only when the controller reports that an ad was shown; a null
     * controller or any exception returns false.
     */
    public boolean displayAd() {
        try {
            if (adControl == null)
                return false;

            boolean adShown = adControl.displayAd();
            if (adShown)
                setupDisplayTimeout();

            return adShown;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Same as displayAd, except that adTime is passed through to the controller.
     */
    public boolean displayAdTime(int adTime) {
        try {
            if (adControl == null)
                return false;

            boolean adShown = adControl.displayAdTime(adTime);
            if (adShown)
                setupDisplayTimeout();

            return adShown;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Starts the same watchdog, which adRewarded or adDismissed cancel.
     */
    public boolean displayRewardedAd() {
        if (adControl == null)
            return false;
        boolean adShown = adControl.displayRewardedAd();
        if (adShown)
            setupDisplayTimeout();
        return adShown;
    }

    /**
     * The getters below return "" or false until adControl exists.
     */
    public String getLastRewardedAdNetworkName() {
        if (adControl == null)
            return "";
        return adControl.getLastRewardedAdNetworkName();
    }

    public String getLastRewardedAdSourceName() {
        if (adControl == null)
            return "";
        return adControl.getLastRewardedAdSourceName();
    }

    public boolean getLastRewardedAdClicked() {
        if (adControl == null)
            return false;
        return adControl.getLastRewardedAdClicked();
    }

    public String getLastDisplayAdNetworkName() {
        if (adControl == null)
            return "";
        return adControl.getLastDisplayAdNetworkName();
    }

    public boolean isRewardedAdAvailable() {
        if (adControl == null)
            return false;
        return adControl.isRewardedAdAvailable();
    }

    public boolean isRewardedAdAvailable(String tierName) {
        if (adControl == null)
            return false;
        return adControl.isRewardedAdAvailable(tierName);
    }

    /**
     * If the controller is not created yet, the request is saved and replayed by the constructor's
     * runnable.
     */
    public void activateRewardedAd() {
        if (adControl == null) {
            needActivateReward = true;
            return;
        }
        adControl.activateRewardedAd();
    }

    public boolean isAdDisplaying() {
        if (adControl == null)
            return false;
        return adControl.isAdDisplaying();
    }

    public boolean isTimeForAd() {
        if (adControl == null)
            return false;
        return adControl.isTimeForAd();
    }

    public String getLastAdNets() {
        if (adControl == null)
            return "";
        return adControl.getLastAdNets();
    }

    /**
     * Same grid mapping as setBannerGravity, with -1 added as NO_GRAVITY for explicit coordinates.
     */
    private int getGravityFromPosition(int pos) {
        switch (pos) {
            case -1:
                return Gravity.NO_GRAVITY;
            case 0:
                return Gravity.TOP | Gravity.LEFT;
            case 1:
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            case 2:
                return Gravity.TOP | Gravity.RIGHT;
            case 3:
                return Gravity.CENTER;
            case 4:
                return Gravity.BOTTOM | Gravity.LEFT;
            case 5:
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            case 6:
                return Gravity.BOTTOM | Gravity.RIGHT;
            default:
                return Gravity.TOP | Gravity.LEFT;
        }
    }

    /**
     * A null result from the controller becomes "" before it is returned.
     */
    public String getGender() {
        String result = adControl.getGender();
        if (result == null)
            result = "";
        return result;
    }

    /**
     * The flag is set in both cases, so a controller created later also gets demographic ads
     * enabled.
     */
    public void allowDemographicAds() {
        if (adControl != null)
            adControl.allowDemographicAds();
        demoAds = true;
    }

    public String getAgeRange() {
        String result = adControl.getAgeRange();
        if (result == null)
            result = "";
        return result;
    }

    /**
     * Returns the names as {"arraydata":[...]} JSON, or "" when the list is null or empty.
     */
    public String getSourceNames() {
        ArrayList<String> sources = adControl.getController().getSourceNames();
        if (sources == null || sources.size() == 0)
            return "";

        String jsonString = convertArrayToJSON(sources);
        return jsonString.toString();
    }

    /**
     * On the main thread the controller's real result is returned. From any other thread the
     * request is posted and true is returned at once, and a failure is reported later through
     * unityListener.requestError.
     */
    public boolean requestAdFromSource(final String source) {
        if (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId()) {
            return adControl.getController().requestAdFromSource(source);
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (!adControl.getController().requestAdFromSource(source))
                    unityListener.requestError();
            }
        });

        return true;
    }

    /**
     * Builds a readable multi-line report; only a null response-info string is replaced with "",
     * and the other values are concatenated as they are.
     */
    public String getAdSourceInfo(final String source) {
            String sdkVersion =  adControl.getSDKVersionFromSource(source);
            String sourceExtInfoString = adControl.getController().getExtInfoFromSource(source);
            long sourceResponseTime = adControl.getController().getResponseTimeFromSource(source);
            String adNetResponseInfoString = adControl.getController().getAdResponseInfoFromSource(source);

            if (adNetResponseInfoString == null)
                adNetResponseInfoString = "";

            return "AdParams from " + adControl.getAdParams().status + "\n" +
                    "Country: " + adControl.getAdParams().getCountry() + '\n' +
                    '\n' +
                    "Network: " + adControl.getController().getNetName(source) + '\n' +
                    "SDK Version: " + sdkVersion + '\n' +
                    "Response time milliseconds: " + sourceResponseTime + '\n' +
                    "Params:\n" + sourceExtInfoString + "\n\n" +
                    adNetResponseInfoString;
    }

    public boolean displayAdFromSource(String source) {
        return adControl.getController().displayAdFromSource(source);
    }

    /**
     * Joins the parse, config and critical messages, separated by blank lines, and returns "" when
     * none of them is present.
     */
    public String getAdcontrolError() {
        StringBuilder sb = new StringBuilder();

        if (adControl.getAdParams().parseError) {
            sb.append("A JSON parsing error occured while parsing the adparams.");
        }

        if (adControl.getController().configError != null) {
            if (sb.length() > 0)
                sb.append("\n\n");
            sb.append(adControl.getController().configError);
        }

        if (adControl.getController().criticalError != null) {
            if (sb.length() > 0)
                sb.append("\n\n");
            sb.append(adControl.getController().criticalError);
        }

        if (sb.length() == 0)
            return "";

        return sb.toString();
    }

    /**
     * Reads the whole response one byte at a time into a growing buffer that starts at 1024 bytes.
     * On any failure it marks the native request as failed and returns null; both streams are
     * closed in the finally block.
     */
    private MWByteArrayBuffer downloadFromURL(String url) {
        MWByteArrayBuffer baf = null;
        InputStream is = null;
        BufferedInputStream bis = null;

        try {
            URL imgUrl = new URL(url);
            URLConnection conn = imgUrl.openConnection();
            conn.setUseCaches(false);
            is = conn.getInputStream();
            bis = new BufferedInputStream(is);
            baf = new MWByteArrayBuffer(1024);
            int current = 0;
            while ((current = bis.read()) != -1) {
                baf.append((byte) current);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            nativeAdRequest.error = true;
            baf = null;
        } finally {
            try {
                if (bis != null)
                    bis.close();
                if (is != null)
                    is.close();
            } catch (Throwable e) {
            }
        }
        return baf;
    }

    /**
     * Fallback privacy icon: the library's built-in bitmap encoded as PNG, which is lossless, so
     * the quality value of 100 has no effect.
     */
    private void loadPrivacyFromDrawable() {
        Bitmap bitmap = Drawables.NATIVE_PRIVACY_INFORMATION_ICON.getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream); // convert Bitmap to ByteArrayOutputStream

        nativePrivacyImage = new MWByteArrayBuffer(stream.toByteArray());
    }

    /**
     * Icon and privacy bytes come straight from nativeAdMWX2 when it is present. Otherwise the
     * URLs are downloaded on a new thread, privacy first and icon second, so once isNativeAdReady
     * sees the icon set, the privacy step has already finished.
     */
    protected void loadNativeImages() {
        if (nativeAdRequest == null)
            return;

        if (nativeAdRequest.nativeAdMWX2 != null) {
            byte[] icon = nativeAdRequest.nativeAdMWX2.getIconImage();
            if (icon != null)
                nativeIconImage = new MWByteArrayBuffer(icon);
            byte[] privacy = nativeAdRequest.nativeAdMWX2.getPrivacyImage();
            if (privacy != null)
                nativePrivacyImage = new MWByteArrayBuffer(privacy);
            else
                loadPrivacyFromDrawable();
        }
        else {
            final String iconURL = getNativeAdAttribute("IconImageUrl");
            final String privacyURL = getNativeAdAttribute("PrivacyInformationIconImageUrl");

            new Thread(new Runnable() {
                public void run() {
                    if (privacyURL != null && privacyURL.length() > 0) {
                        nativePrivacyImage = downloadFromURL(privacyURL);
                    }
                    else {
                        loadPrivacyFromDrawable();
                    }

                    if (iconURL != null) {
                        nativeIconImage = downloadFromURL(iconURL);
                    }
                }
            }).start();
        }
    }

    /**
     * Only one request at a time. The old images are cleared first; if getNative refuses the
     * request, the error flag is set so that isNativeAdError reports it and frees the slot.
     */
    public void requestNativeAd() {
        try {
            if (nativeAdRequest != null) {
                Log.e("UnityAdControl", "requestNativeAd already in progress");
                return;
            }
            nativeIconImage = null;
            nativePrivacyImage = null;

            nativeAdRequest = new ACNativeAdRequest(0, 0, 0, 0, 0, 0, 0);
            if (adControl != null) {
                if (!adControl.getNative(activity, nativeAdRequest)) {
                    Log.e("UnityAdControl", "requestNativeAd getNative false");
                    nativeAdRequest.error = true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Ready only when a request exists, its icon bytes have arrived, and the request itself
     * reports ready.
     */
    public boolean isNativeAdReady() {
        if (nativeAdRequest == null)
            return false;
        if (nativeIconImage == null)
            return false;

        return nativeAdRequest.ready;
    }

    /**
     * No request counts as an error. When an error is reported the request is dropped, so a second
     * call returns true because the request is null, and requestNativeAd can start again.
     */
    public boolean isNativeAdError() {
        if (nativeAdRequest == null)
            return true;
        if (nativeAdRequest.error) {
            nativeAdRequest = null;
            return true;
        }
        return false;
    }

    /**
     * Returns a byte copy from the buffer, or null while the icon has not been loaded.
     */
    public byte[] getNativeAdIconImage() {
        if (nativeIconImage == null) {
            return null;
        }
        return nativeIconImage.toByteArray();
    }

    public byte[] getNativeAdPrivacyImage() {
        if (nativePrivacyImage == null) {
            return null;
        }
        return nativePrivacyImage.toByteArray();
    }

    /**
     * Returns "" when no request is active, which keeps native-ad callers away from null.
     */
    public String getNativeAdAttribute(String attributeName) {
        if (nativeAdRequest == null)
            return "";
        return nativeAdRequest.getNativeAdAttribute(attributeName);
    }

    public void readyToDisplayNativeAd() {
        if (nativeAdRequest == null)
            return;

        nativeAdRequest.readyToDisplayNativeAd();
    }

    public void clickOnNativeAd() {
        if (nativeAdRequest == null) {
            Log.e("UnityAdControl", "clickOnNativeAd exit");
            return;
        }
        try {
            nativeAdRequest.clickOnUIThread();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the current request, so requestNativeAd can start a new one.
     */
    public void nativeDisplayAdFinished() {
        if (nativeAdRequest == null)
            return;

        nativeAdRequest.displayFinished();
        nativeAdRequest = null;
    }

    /**
     * Falls back to "Unknown" when no native request exists.
     */
    public String unityAdNetName() {
        if (nativeAdRequest == null)
            return "Unknown";
        return nativeAdRequest.unityAdNetName();
    }

    /**
     * Native ads of the nativeAdMWX2 kind handle the privacy click themselves; otherwise the
     * privacy click-through URL is opened with ACTION_VIEW in a new document task. Failures such
     * as no app able to open the URL are caught.
     */
    private void clickPrivacyOnUIThread() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (nativeAdRequest.nativeAdMWX2 != null) {
                        nativeAdRequest.nativeAdMWX2.privacyClick();
                    }
                    else {
                        String privacyURL = getNativeAdAttribute("PrivacyInformationIconClickThroughUrl");

                        if (privacyURL != null) {
                            Uri uriUrl = Uri.parse(privacyURL);
                            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);

                            Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            activity.startActivity(intent);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void clickOnNativePrivacy() {
        if (nativeAdRequest == null) {
            Log.e("UnityAdControl", "clickOnNativePrivacy exit");
            return;
        }
        try {
            clickPrivacyOnUIThread();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The three typed getters below return the caller's default when the controller or its
     * parameters are missing, or when the lookup throws.
     */
    public String getAdparamString(String paramName, String defaultValue) {
        if (adControl == null)
            return defaultValue;

        AdParams2 adParams = adControl.getAdParams();
        if (adParams == null)
            return defaultValue;
        try {
            return adParams.getString(paramName, defaultValue);
        }
        catch (Throwable e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public int getAdparamInt(String paramName, int defaultValue) {
        if (adControl == null)
            return defaultValue;

        AdParams2 adParams = adControl.getAdParams();
        if (adParams == null)
            return defaultValue;
        try {
            return adParams.getInt(paramName, defaultValue);
        }
        catch (Throwable e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public boolean getAdparamBool(String paramName, boolean defaultValue) {
        if (adControl == null)
            return defaultValue;

        AdParams2 adParams = adControl.getAdParams();
        if (adParams == null)
            return defaultValue;
        try {
            return adParams.getBool(paramName, defaultValue);
        }
        catch (Throwable e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Returns {"arraydata":[...]} JSON for a found array, and the given default JSON string
     * unchanged otherwise.
     */
    public String getAdparamArray(String paramName, String defaultJsonValue) {
        if (adControl == null)
            return defaultJsonValue;

        AdParams2 adParams = adControl.getAdParams();
        if (adParams == null)
            return defaultJsonValue;

        try {
            ArrayList<String> array = adParams.getArray(paramName);
            if (array == null)
                return defaultJsonValue;

            return convertArrayToJSON(array);
        }
        catch (Throwable e) {
            e.printStackTrace();
            return defaultJsonValue;
        }
    }

    /**
     * Wraps the list in a single key; for example ["a","b"] becomes {"arraydata":["a","b"]}, and
     * an empty list becomes {"arraydata":[]}.
     */
    private String convertArrayToJSON(ArrayList<String> array) {
        JSONObject resultObject = new JSONObject();

        try {
            JSONArray jArray = new JSONArray();
            for (Object item : array) {
                jArray.put(item);
            }
            resultObject.put("arraydata", jArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultObject.toString();
    }

    public void setSound(boolean activitySound) {
        sounds = activitySound;
    }

    /** Access methods called by AdControl */
    public Activity getActivity() {
        return UnityAdControl.activity;
    }

    public boolean isSoundOn() {
        return sounds;
    }

    /**
     * A null crash string is dropped and a null info becomes a single space; note that the
     * listener receives the info first and the crash string second.
     */
    public void setCrashString(String crash, String crashInfo) {
        if (unityListener != null) {
            if ( crash == null)
                return;
            if (crashInfo != null)
                unityListener.adCrashData(crashInfo, crash);
            else
                unityListener.adCrashData(" ", crash);
        }
    }

    /**
     * Internal-ad hooks: this object reports zero internal ads and no layouts, and the actions do
     * nothing.
     */
    public int getMaxInternalAds() {return 0;}
    public int getInternalAdLayout() { return 0; }
    public int getInternalAdLayoutId() { return 0; }
    public int getInternalAdButton() { return 0; }
    public void internalAdSkipAction(View viewForAd) {}
    public ArrayList<String> getInternalAdInfo(int index) { return null; }
    public void adWasDisplayed() {}

    private void dismissOnUIThread() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                unityListener.adDismissed();
            }
        });
    }

    /**
     * Cancels the watchdog first so that adDisplayTimeout cannot fire after the dismissal. The
     * listener is called directly on the main thread and through a posted runnable from any other
     * thread.
     */
    public void adDismissed() {
        clearDisplayTimeout();
        if (unityListener != null) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                unityListener.adDismissed();
            }
            else
                dismissOnUIThread();
        }
    }

    private void rewardOnUIThread() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                unityListener.adRewarded(rewardedErrorCode);
            }
        });
    }

    /**
     * Also cancels the watchdog. The code is stored in a field because the posted runnable reads
     * it when it runs.
     */
    public void adRewarded(int errorCode) {
        clearDisplayTimeout();

        rewardedErrorCode = errorCode;

        if (unityListener != null) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                unityListener.adRewarded(rewardedErrorCode);
            }
            else
                rewardOnUIThread();
        }
    }

    /**
     * A null clickInfo becomes "" before it is forwarded.
     */
    public void adClick(String source, String netName, String clickInfo) {
        if (unityListener != null) {
            if (clickInfo == null)
                clickInfo = "";
            unityListener.adClick(source, netName, clickInfo);
        }
    }

    public void logAdEvent(String eventName, HashMap eventDetails) {
        if (unityListener != null) {
            String jsonString = convertEventToJSON(eventDetails);
            unityListener.logEvent(eventName, jsonString);
        }
    }

    /**
     * Turns each map entry into a key/value object; for example {"level":3} becomes
     * {"eventdata":[{"key":"level","value":3}]}. Entries follow the map's own iteration order, and
     * org.json drops a null value, leaving only the key.
     */
    private String convertEventToJSON(Map<String, Object> events) {
        JSONObject resultObject = new JSONObject();

        try {
            JSONArray jArray = new JSONArray();
            for (String name: events.keySet()) {
                JSONObject jsonObj = new JSONObject();
                Object objValue = events.get(name);

                jsonObj.put("key", name);
                jsonObj.put("value", objValue);

                jArray.put(jsonObj);
            }
            resultObject.put("eventdata", jArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultObject.toString();
    }

    public void logAdData(Map<String, Object> otherData) {
        if (unityListener != null) {
            String jsonString = convertEventToJSON(otherData);
            unityListener.logAdData(jsonString);
        }
    }

    /**
     * This and requestFailed drop the source name and report only success or failure to Unity;
     * they complete requests started with requestAdFromSource.
     */
    public void requestSuccessfull(String sourceName) {
        unityListener.requestSuccess();
    }

    public void requestFailed(String sourceName, String failResponse) {
        unityListener.requestError();
    }

    /**
     * Saved when the controller does not exist yet; the constructor's runnable calls opt-in before
     * opt-out.
     */
    public void optOutCCPA() {
        if (adControl == null) {
            callOptOut = true;
            return;
        }
        adControl.optOutCCPA();
    }

    public void optInCCPA() {
        if (adControl == null) {
            callOptIn = true;
            return;
        }
        adControl.optInCCPA();
    }

    /**
     * Ignored until adControl exists; the value is not saved for later.
     */
    public void setBannerRefreshTime(int seconds) {
        if (adControl != null) {
            adControl.setBannerRefreshTime(seconds);
        }
    }

    public void activateRewardedAd(String tier) {
        adControl.activateRewardedAd(tier);
    }

    public boolean displayRewardedAdWithTierName(String tier) {
        return adControl.displayRewardedAdWithTierName(tier);
    }

    /**
     * Copies the tier list into an ArrayList for the JSON helper and returns "" when there are no
     * tiers.
     */
    public String getRewardedTierNames() {
        List<String> tierNames = adControl.getRewardedTierNames();
        ArrayList<String> items = new ArrayList<String>(tierNames);
        if (items.size() == 0)
            return "";

        String jsonString = convertArrayToJSON(items);
        return jsonString.toString();
    }

    /**
     * Returns this bridge's fixed version string.
     */
    public String getVersion() {
        return "3.0.0";
    }

}
