/*
 * Shows an MRAID creative inside a Banner and manages its loaded, resized, expanded and closed
 * states on the hosting activity. loadHtml builds the MraidView and starts the load, and the view
 * then calls back into onLoaded, onResize, onExpand, onClose, onOpen and onReorient here.
 * Expanding moves that same view out of the banner into a full-screen overlay on the activity
 * content, first saving window state into screenStates; closing moves it back and restores that
 * state. Each callback except onLoaded returns early once destroyed is set.
 */
package com.cyreno.mwx2.internal.mraid;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.cyreno.mwx2.MWXBrowser;
import com.cyreno.mwx2.internal.Banner;
import com.cyreno.mwx2.internal.MWX2OMManager;
import com.cyreno.mwx2.internal.util.ActivityUtil;

import java.util.Locale;

public class MraidBannerViewController extends MraidViewController <MraidBannerListener> {


    private ViewGroup viewGroup;
    private String mwxNativeBrowserClick;
    /**
     * Passed into the MraidView when loadHtml builds it, so it must be set before loadHtml; a
     * later call does not reach a view already created.
     */
    private MWX2OMManager omManager = null;
    private Banner banner;
    /**
     * Held apart from the listener given to the superclass; setListener replaces only this field,
     * which onExpand, onClose and onOpen notify.
     */
    private MraidBannerListener listener;

    public MraidBannerViewController(Banner mBanner, Context context, MraidBannerListener listener) {
        super(context, listener);
        banner = mBanner;
        this.listener = listener;
        screenStates = new SparseArray<Object>();
    }

    /**
     * The group's context becomes the controller's context, which the orientation, expand, close
     * and open paths cast to Activity.
     */
    public MraidBannerViewController(Banner mBanner, ViewGroup viewGroup, MraidBannerListener listener){
        this(mBanner, viewGroup.getContext(), listener);
        this.viewGroup = viewGroup;
    }

    public void setListener(MraidBannerListener listener) {
        this.listener = listener;
    }

    public void setOmManager(MWX2OMManager omManager) {
        this.omManager = omManager;
    }

    public void loadHtml(String html, String assetBaseUrl, String fail, long failTimeout) {
        try {
            if (destroyed) return;
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            ViewGroup.LayoutParams lp = banner.getLayoutParams();
            // The initial frame uses the banner's layout width and height as they stand, the same
            // size onClose restores after an expand.
            Rect rect = new Rect(0, 0, lp.width, lp.height);
            mraidView = new MraidView(context, rect,  MraidPlacementType.INLINE, omManager );
            mraidView.setListener(this);
            failUrl = fail;

            // start load timer
            startFailTimer(failTimeout);

            mraidView.webView.loadDataWithBaseUrl(assetBaseUrl, html, "text/html", "utf-8", null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void updateOrientation() {
        try {
            if (destroyed) return;

            // For a non-Activity context this cast throws, and the catch below skips the
            // orientation change.
            Activity activity = (Activity)context;

            if (activity == null || mraidView == null) {
                return;
            }

            boolean orientationLocked = MraidInterstitialActivity.getOrientationLocked(context);
            boolean allowOrientationChange = mraidView.allowOrientationChange;
            MraidOrientation forceOrientation = mraidView.forceOrientation;

            // When the orientation is locked, or the creative allows no change and forces none,
            // the activity is held to the sensor variant of its current orientation: it can still
            // flip 180 degrees but not turn. Portrait and reverse portrait both map to
            // SENSOR_PORTRAIT, and any other value falls back to portrait.
            if ( orientationLocked || (!allowOrientationChange && forceOrientation == MraidOrientation.NONE) ) {
                int orientation = ActivityUtil.getScreenOrientation(context);

                switch (orientation) {
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        break;

                    case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        break;

                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        break;

                    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        break;

                    default:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        break;
                }
            } else {
                // Otherwise a forced orientation wins; with none forced and change allowed,
                // FULL_SENSOR lets the device rotate freely. Example: not locked,
                // allowOrientationChange true and forceOrientation NONE give FULL_SENSOR.
                if (forceOrientation == MraidOrientation.PORTRAIT) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else if (forceOrientation == MraidOrientation.LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onLoaded(MraidView view) {
        try {
            if (mraidView != null) {
                mraidView.setIsVisible(true);
                // A view can have only one parent, so the banner is emptied before the MraidView
                // is added; any earlier content is replaced.
                banner.removeAllViews();
                banner.addView(mraidView);
                super.onLoaded(view);
            }
            else {
                Log.e("MWX2", "mraidView is null");
                // Without a view the load is reported to the superclass as failed rather than
                // loaded.
                super.onFailed(view);
            }
        } catch (Throwable t1) {

        }
    }

    @Override
    public void onReorient(MraidView view) {
        if (destroyed) return;
        updateOrientation();
    }

    @Override
    public void onResize(MraidView view) {
        if (destroyed) return;
        // the resized position is in dp, relative to the banner; the view's frame is in pixels
        float density = context.getResources().getDisplayMetrics().density;
        // Example: at density 2.0 a position of (10, 20, 330, 70) becomes a frame of (20, 40, 660,
        // 140); at density 1.5 a left of 3 gives 4.5, which Math.round makes 5.
        Rect position = mraidView.currentPosition;
        mraidView.setFrame(new Rect(Math.round(position.left * density), Math.round(position.top * density),
                Math.round(position.right * density), Math.round(position.bottom * density)));
    }

    @Override
    public void onExpand(MraidView view, Uri url) {
        try {
            if (destroyed) return;

            // The banner is emptied before the null check, so the MraidView loses its parent and
            // can be added to the ExpandView below.
            banner.removeAllViews();

            if (mraidView == null) {
                return;
            }

            mraidView.setIsVisible(true);
            // The requested orientation is settled first, so the orientation read next is the one
            // the creative will see.
            updateOrientation();

            int orientation = ActivityUtil.getScreenOrientation(context);

            // Reports the rotation to the creative in degrees: portrait 0, reverse portrait 180,
            // landscape 90, reverse landscape -90, and 0 for any other value.
            switch (orientation) {
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 180));
                    break;

                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 0));
                    break;

                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", -90));
                    break;

                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 90));
                    break;

                default:
                    mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 0));
                    break;
            }

            // Records the window state it changes, which restoreOriginalScreenState undoes on
            // close.
            forceFullScreen();

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            DisplayMetrics realMetrics = new DisplayMetrics();
            // getRealMetrics gives the whole display size, including the system bar areas that
            // forceFullScreen has just hidden.
            display.getRealMetrics(realMetrics);
            mraidView.setFrame(new Rect(0, 0, realMetrics.widthPixels, realMetrics.heightPixels));

            expandedView = new ExpandView(context);
            expandedView.addView(mraidView);
            ((Activity)context).addContentView(expandedView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            if (listener != null) {
                listener.onExpanded(MraidBannerViewController.this);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Non-null only while expanded; onClose uses it to tell whether the view must move back into
     * the banner.
     */
    private FrameLayout expandedView;

    @Override
    public void onClose(MraidView view) {
        if (destroyed) return;

        if (expandedView != null) {
            // Emptying the overlay first frees the MraidView from its parent so the banner can
            // take it back.
            expandedView.removeAllViews();
            FrameLayout contentView = ((Activity)context).findViewById(android.R.id.content);
            contentView.removeView(expandedView);
            expandedView = null;
            banner.addView(mraidView);
        }
        // The frame returns to the banner's layout size whether or not an expand happened, which
        // also undoes an earlier onResize.
        ViewGroup.LayoutParams lp = banner.getLayoutParams();
        mraidView.setFrame(new Rect(0, 0, lp.width, lp.height));

        restoreOriginalScreenState();

        if (listener != null) {
            listener.onCollapsed(MraidBannerViewController.this);
        }
    }

    @Override
    public void onOpen(MraidView view, Uri url) {
        if (destroyed) return;

        final Activity activity = (Activity)context;
        if (listener != null) {
            // The click is reported before any navigation is tried, so it is counted even when
            // opening fails below.
            listener.onClicked(MraidBannerViewController.this);
        }

        if (activity != null) {
            try {
                // Three routes: a mopubnativebrowser URL carries its real target in the url query
                // parameter and goes to an outside app; a setting of "1", or a scheme not starting
                // with http such as tel:, also goes out through an intent; other http and https
                // URLs open in MWXBrowser with the transition animation turned off.
                if (url.getScheme() != null && url.getScheme().equals("mopubnativebrowser")) {
                    String fetchedUrl = url.getQueryParameter("url");
                    activity.startActivity(browsableViewIntent(Uri.parse(fetchedUrl)));
                } else if ((mwxNativeBrowserClick != null && mwxNativeBrowserClick.equals("1")) || !url.getScheme().toLowerCase().startsWith("http")) {
                    activity.startActivity(browsableViewIntent(url));
                } else {
                    MWXBrowser.open(activity, url.toString());
                    activity.overridePendingTransition(0, 0);
                }

            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private static Intent browsableViewIntent(Uri uri) {
        // Builds an implicit view intent that only browsable targets can receive; clearing
        // component and selector leaves matching to the action, data and category alone.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        return intent;
    }

    /**
     * Overlay holding the expanded view; on a configuration change it fits the view to the new
     * real display size, so a 1080x2340 frame becomes 2340x1080 after turning to landscape.
     */
    private class ExpandView extends FrameLayout {
        public ExpandView(Context context) {
            super(context);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            if (destroyed) return;

            if (mraidView == null) {
                return;
            }

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            mraidView.setFrame(new Rect(0, 0, realMetrics.widthPixels, realMetrics.heightPixels));
        }
    }

    // screen state saved before going full screen, restored on close
    private SparseArray<Object> screenStates;

    /**
     * Records each piece of screen state before changing it, keyed by ScreenState.getValue().
     * Window flags and showing bars are stored as their ScreenState constant, which only marks
     * that they were present, while the title bar and system UI store their Integer visibility so
     * it can be set back directly.
     */
    private void forceFullScreen() {
        try {
            if (destroyed) return;

            Activity activity = (Activity)context;
            final Window window = activity.getWindow();
            final WindowManager.LayoutParams windowAttributes = window.getAttributes();
            final int layoutFlags = windowAttributes.flags;

            if ((layoutFlags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
                screenStates.put(
                        ScreenState.FULL_SCREEN_FLAG.getValue(),
                        ScreenState.FULL_SCREEN_FLAG
                );
            }

            if ((layoutFlags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0) {
                screenStates.put(
                        ScreenState.FORCE_NOT_FULLSCREEN_FLAG.getValue(),
                        ScreenState.FORCE_NOT_FULLSCREEN_FLAG
                );
            }

            boolean hasSupportActionBar = false;

            android.app.ActionBar actionBar = activity.getActionBar();

            if (actionBar != null) {
                // The bar is hidden either way but marked for restoring only if it was showing.
                if (actionBar.isShowing()) {
                    screenStates.put(
                            ScreenState.ACTION_BAR_ENABLED.getValue(),
                            ScreenState.ACTION_BAR_ENABLED
                    );
                }

                actionBar.hide();
            }

            if (activity instanceof AppCompatActivity) {
                androidx.appcompat.app.ActionBar supportActionBar = ((AppCompatActivity)activity).getSupportActionBar();

                if (supportActionBar != null) {
                    hasSupportActionBar = true;

                    if (supportActionBar.isShowing()) {
                        screenStates.put(
                                ScreenState.SUPPORT_ACTION_BAR_ENABLED.getValue(),
                                ScreenState.SUPPORT_ACTION_BAR_ENABLED
                        );
                    }

                    supportActionBar.hide();
                }
            }

            // hides the title bar
            if (actionBar == null && !hasSupportActionBar) {
                // If there is no title view, findViewById returns null and getParent throws; the
                // catch leaves titleBar null and this step is skipped.
                View titleBar = null;

                try {
                    titleBar = (View)activity.findViewById(android.R.id.title).getParent();
                } catch (NullPointerException npe) {
                    // continue
                }

                if (titleBar != null) {
                    screenStates.put(
                            ScreenState.TITLE_BAR_ENABLED.getValue(),
                            titleBar.getVisibility()
                    );

                    titleBar.setVisibility(View.GONE);
                }
            }

            // Saved before the fullscreen flags below change it.
            int systemUiVisibility = ((Activity)context).getWindow().getDecorView().getSystemUiVisibility();

            screenStates.put(
                    ScreenState.SYSTEM_UI_VISIBILITY.getValue(),
                    systemUiVisibility
            );

            ((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            // Hides the status and navigation bars; with IMMERSIVE_STICKY a swipe shows them
            // briefly without clearing these flags.
            int flags = View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

            ((Activity)context).getWindow().getDecorView().setSystemUiVisibility(flags);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void restoreOriginalScreenState() {
        if (destroyed) return;

        Activity activity = (Activity)context;

        // FULL_SCREEN_FLAG is stored only when the window already had it, so its absence means
        // forceFullScreen added the flag and it is cleared; FORCE_NOT_FULLSCREEN, cleared on
        // expand, comes back only if it was there. Example: a window with neither flag ends with
        // neither.
        if (screenStates.indexOfKey(ScreenState.FULL_SCREEN_FLAG.getValue()) < 0) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (screenStates.indexOfKey(ScreenState.FORCE_NOT_FULLSCREEN_FLAG.getValue()) >= 0) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }

        // Bars are shown again only if they were showing before the expand.
        if (screenStates.indexOfKey(ScreenState.ACTION_BAR_ENABLED.getValue()) >= 0) {
            android.app.ActionBar actionBar = activity.getActionBar();

            if (actionBar != null) {
                actionBar.show();
            }
        }

        // This key is stored only for an AppCompatActivity, so the cast holds whenever it is
        // present.
        if (screenStates.indexOfKey(ScreenState.SUPPORT_ACTION_BAR_ENABLED.getValue()) >= 0) {
            androidx.appcompat.app.ActionBar supportActionBar = ((AppCompatActivity)activity).getSupportActionBar();

            if (supportActionBar != null) {
                supportActionBar.show();
            }
        }

        if (screenStates.indexOfKey(ScreenState.TITLE_BAR_ENABLED.getValue()) >= 0) {
            ((View)activity.findViewById(android.R.id.title).getParent()).setVisibility((Integer)screenStates.get(ScreenState.TITLE_BAR_ENABLED.getValue()));
        }

        if (screenStates.indexOfKey(ScreenState.SYSTEM_UI_VISIBILITY.getValue()) >= 0) {
            ((Activity)context).getWindow().getDecorView().setSystemUiVisibility((Integer)screenStates.get(ScreenState.SYSTEM_UI_VISIBILITY.getValue()));
        }

        // Cleared so the next expand records its own state rather than reusing older entries.
        screenStates.clear();
    }

    public void setMwxNativeBrowserClick(String mwxNativeBrowserClick) {
        this.mwxNativeBrowserClick = mwxNativeBrowserClick;

        // A null setting is stored as "0", so onOpen takes the outside route only for an exact
        // "1".
        if (this.mwxNativeBrowserClick == null) {
            this.mwxNativeBrowserClick = "0";
        }
    }

}
