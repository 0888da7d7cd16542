/*
 * Runs a full-screen MRAID interstitial. The constructor builds an MraidView sized to the whole
 * physical display, and loadHtml loads HTML into it while a fail timer runs. show either starts a
 * dedicated MraidInterstitialActivity or, when the controller was built with a ViewGroup, launches
 * nothing. Methods that take the hosting Activity (onCreate, onConfigurationChanged,
 * onWindowFocusChanged, onBackPressed, onDestroy) configure its window, lock its orientation, push
 * the current rotation angle into the ad's JavaScript and resize the view. View events arriving
 * through MraidViewListener become listener calls (onShow, onShown, onClick, onDismiss,
 * onDismissed) and browser launches.
 */
package com.cyreno.mwx2.internal.mraid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.cyreno.mwx2.MWXBrowser;
import com.cyreno.mwx2.internal.MWX2OMManager;
import com.cyreno.mwx2.internal.util.ActivityUtil;

import java.util.Locale;

public class MraidInterstitialViewController extends MraidViewController<MraidInterstitialListener> {

    /**
     * This is separate from the superclass field of the same name. setListener changes only this
     * one, so onShow, onShown, onClick and the dismiss calls follow it. onLoaded, onFailed and
     * onBridge in MraidViewController keep using the listener passed to the constructor.
     */
    private MraidInterstitialListener listener;
    /**
     * Non-null only when the controller was built with a ViewGroup, in which case show starts no
     * activity. It also hides the superclass field of the same name.
     */
    private ViewGroup viewGroup;
    /**
     * Set by onCreate and cleared by onDestroy. While it is null, onOpen, onClose, onBackPressed
     * and updateOrientation leave the screen untouched.
     */
    private Activity activity;
    /**
     * setMwxNativeBrowserClick turns null into "0". onOpen sends http links to an external
     * ACTION_VIEW intent only when this equals "1".
     */
    private String mwxNativeBrowserClick;
    /**
     * Set by onClose so that onDestroy does not send onDismiss a second time.
     */
    private boolean dismissed;

    public MraidInterstitialViewController(Context context, MraidInterstitialListener listener, MWX2OMManager omManager) {
        super(context, listener);

        this.listener = listener;

        // getRealMetrics reports the full physical display, including system bar areas. On a
        // 1080x2400 panel the initial frame is therefore Rect(0, 0, 1080, 2400).
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getRealMetrics(outMetrics);
        mraidView = new MraidView(context, new Rect(0, 0, outMetrics.widthPixels, outMetrics.heightPixels), MraidPlacementType.INTERSTITIAL, omManager);
        mraidView.setListener(this);
    }

    public MraidInterstitialViewController(ViewGroup viewGroup, MraidInterstitialListener listener, MWX2OMManager omManager) {
        // Delegates with the ViewGroup's application context, then records the group so that show
        // skips launching MraidInterstitialActivity.
        this(viewGroup.getContext().getApplicationContext(), listener, omManager);

        this.viewGroup = viewGroup;
    }

    public void setListener(MraidInterstitialListener listener) {
        this.listener = listener;
    }

    public void loadHtml(String html, String baseUrl, String failUrl, long timeout, boolean preCacheRequired) {
        try {
            // onFailTimerFinished in the base class reads failUrl, so it is set before the timer
            // starts.
            this.failUrl = failUrl;

            // The timer starts before loading, so a page that never completes still ends in
            // onFailed after timeout milliseconds unless stopFailTimer cancels it first.
            startFailTimer(timeout);

            mraidView.preCacheRequired = preCacheRequired;

            try {
                // Load errors are printed and swallowed; the fail timer, already running, then
                // reports the failure.
                mraidView.webView.loadDataWithBaseUrl(baseUrl, html, "text/html", "utf-8", null);

            } catch (Throwable th) {
                th.printStackTrace();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public void show() {
        // onShow is sent before the activity is started. It therefore precedes onShown, which
        // onCreate sends after placing the view.
        if (listener != null) {
            listener.onShow(this);
        }

        if (mraidView != null) {
            mraidView.setIsVisible(true);
        }

        // FLAG_ACTIVITY_NEW_TASK is needed because context may be an application context, which
        // can start activities only in a new task. The extra carries the value MraidData.set
        // returns for this controller, and onDestroy removes the controller from MraidData again.
        if (viewGroup == null) {
            Intent intent = new Intent(context, MraidInterstitialActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("interstitial", MraidData.getInstance().set(this));
            context.startActivity(intent);
        }
    }

    public void updateOrientation() {
        try {
            if (activity != null) {
                boolean deviceOrientationLocked = MraidInterstitialActivity.getOrientationLocked(activity);
                boolean allowOrientationChange = mraidView.allowOrientationChange;
                MraidOrientation forceOrientation = mraidView.forceOrientation;

                // Java evaluates this as deviceOrientationLocked || (!allowOrientationChange &&
                // forceOrientation == NONE), and when true the ad stays on its current side.
                // Example: a locked device in reverse landscape gets SENSOR_LANDSCAPE, so it can
                // flip between the two landscapes but never turn to portrait. Reverse portrait and
                // unknown values both give SENSOR_PORTRAIT.
                if (deviceOrientationLocked || !allowOrientationChange && forceOrientation == MraidOrientation.NONE) {
                    switch (ActivityUtil.getScreenOrientation(activity)) {
                        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            break;

                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                            break;

                        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                        default:
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                            break;
                    }

                } else if (forceOrientation == MraidOrientation.PORTRAIT) {
                    // Reached only when the device is unlocked and the ad either allows rotation
                    // or forces a side. A forced side wins even when rotation is allowed.
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

                } else if (forceOrientation == MraidOrientation.LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

                } else {
                    // Rotation is allowed and nothing is forced, so the screen follows the sensor
                    // in all four directions.
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    public void onResize(MraidView view) {
    }

    @Override
    public void onExpand(MraidView view, Uri url) {
    }

    @Override
    public void onReorient(MraidView view) {
        // Re-reads allowOrientationChange and forceOrientation from the view and requests the
        // matching orientation again.
        updateOrientation();
    }

    @Override
    public void onClose(MraidView view) {
        dismissed = true;
        if (listener != null) {
            listener.onDismiss(this);
        }

        // Only the dedicated activity is finished; nothing here removes a view hosted in a
        // ViewGroup.
        if (activity != null && activity instanceof MraidInterstitialActivity) {
            activity.finish();
        }
    }

    @Override
    public void onOpen(MraidView view, Uri url) {
        // onClick is reported even when no activity is attached and the link is therefore not
        // opened.
        if (listener != null) {
            listener.onClick(this);
        }

        try {
            if (activity != null) {
                // The native-browser scheme carries the real target in its url query parameter,
                // which is opened with ACTION_VIEW.
                if (url.getScheme() != null && url.getScheme().equals("mopubnativebrowser")) {
                    String urlValue = url.getQueryParameter("url");
                    Intent actionView = new Intent(Intent.ACTION_VIEW, Uri.parse(urlValue));
                    activity.startActivity(actionView);

                } else if (mwxNativeBrowserClick != null && mwxNativeBrowserClick.equals("1") || !url.getScheme().toLowerCase().startsWith("http")) {
                    // Reached when native-browser clicks are on ("1") or the scheme does not start
                    // with "http", as with tel: or market:, which the system resolves. Because
                    // https also starts with "http", https links otherwise stay in-app.
                    Intent actionView = new Intent(Intent.ACTION_VIEW, url);
                    activity.startActivity(actionView);

                } else {
                    // Remaining http and https links open in MWXBrowser, and the transition
                    // animation is suppressed.
                    MWXBrowser.open(activity, url.toString());
                    activity.overridePendingTransition(0, 0);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public void setMwxNativeBrowserClick(String mwxNativeBrowserClick) {
        this.mwxNativeBrowserClick = mwxNativeBrowserClick;

        if (this.mwxNativeBrowserClick == null) {
            this.mwxNativeBrowserClick = "0";
        }
    }

    public void onCreate(Activity activity) {
        // Stored first so that updateOrientation and onOpen can use it even if the window setup
        // below throws.
        this.activity = activity;

        try {
            if (activity != null && activity instanceof MraidInterstitialActivity && mraidView != null) {
                // Android requires requestWindowFeature to run before setContentView, which is why
                // it comes first.
                activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

                // From Android 9 (API 28), this lets content extend into display cutouts on the
                // short edges.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    activity.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                }

                activity.setContentView(mraidView);
            }

            // This call and everything after it run for any activity passed in, not only
            // MraidInterstitialActivity.
            updateOrientation();

            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getRealMetrics(outMetrics);

            mraidView.setFrame(new Rect(0, 0, outMetrics.widthPixels, outMetrics.heightPixels));

            // Reports the rotation to the ad in degrees: portrait 0, landscape 90, reverse
            // portrait 180, reverse landscape -90, anything else 0. Example: landscape injects
            // mraid.orientation.set(90).
            switch (ActivityUtil.getScreenOrientation(activity)) {
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 0));
                    break;

                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 90));
                    break;

                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 180));
                    break;

                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", -90));
                    break;

                default:
                    mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 0));
                    break;
            }

            // onShown is skipped if any step above throws, because the catch only prints the
            // error.
            if (listener != null) {
                listener.onShown(this);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public void onDestroy(Activity activity) {
        // The view is dropped here but not destroyed. Afterwards onConfigurationChanged returns
        // early, and the base class getters have no view to read.
        this.activity = null;

        mraidView = null;

        MraidData.getInstance().remove(this);

        if (listener != null) {
            // Ensures onDismiss is sent even when the ad never called onClose, and that it is
            // followed by onDismissed.
            if (!dismissed) listener.onDismiss(this);
            listener.onDismissed(this);
        }
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        try {
            // Returns early once onDestroy or destroy has cleared the view.
            if (mraidView == null) {
                return;
            }

            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getRealMetrics(outMetrics);

            // Uses the same angle mapping as onCreate, but here the angle is injected before the
            // frame is updated.
            switch (ActivityUtil.getScreenOrientation(activity)) {
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 0));
                    break;

                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 90));
                    break;

                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 180));
                    break;

                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", -90));
                    break;

                default:
                    mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 0));
                    break;
            }

            mraidView.setFrame(new Rect(0, 0, outMetrics.widthPixels, outMetrics.heightPixels));

        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    void onBackPressed(Activity activity) {
        // Back finishes only the dedicated activity; an ad hosted in a ViewGroup ignores it here.
        if (activity != null && activity instanceof MraidInterstitialActivity) {
            activity.finish();
        }
    }

    void onWindowFocusChanged() {
        if (activity != null && activity instanceof MraidInterstitialActivity) {
            // Hides the status and navigation bars in sticky immersive mode and lets content lay
            // out behind them, which matches the full-display frame taken from getRealMetrics.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }
}
