/*
 * Hosts an MRAID ad creative in a WebView inside a FrameLayout, with a draggable native close
 * button, and acts as the native side of the MRAID bridge. Native state reaches the page as
 * JavaScript calls on the mraid object, whose script is read from a raw resource in the
 * constructor. The page talks back by navigating to mraid URLs or to the two scheme names handled
 * by handleMWXURL. The custom WebViewClient intercepts these and turns them into state changes,
 * measurement video events or MraidViewListener callbacks. Positions are kept in
 * density-independent units derived from the pixel frames given to setFrame. After destroy, the
 * destroyed flag makes the guarded methods return early, and inject stops sending script.
 */
package com.cyreno.mwx2.internal.mraid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cyreno.mwx2.R;
import com.cyreno.mwx2.internal.MWX2OMManager;
import com.cyreno.mwx2.internal.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds a small state machine. LOADING becomes DEFAULT on load. DEFAULT or RESIZED becomes
 * EXPANDED through expand. An inline DEFAULT ad, or one already RESIZED, becomes RESIZED through
 * resize. close returns EXPANDED or RESIZED to DEFAULT, or hides an interstitial still in DEFAULT
 * or LOADING. Every transition goes through setState, so the page's mraid state and stateChange
 * events stay in step with the field.
 */
public class MraidView extends FrameLayout {

    //----------------------------------------------------------------------------------------------------------------------------
    private static final boolean MRAIDDEBUG = false;

    // ------------------------------------------------------------------------------------------------------------------
    private MraidViewListener listener;

    // ------------------------------------------------------------------------------------------------------------------
    private MWX2OMManager omManager;

    // ------------------------------------------------------------------------------------------------------------------
    private MraidPlacementType placementType;

    // ------------------------------------------------------------------------------------------------------------------
    private MraidState state;

    // ------------------------------------------------------------------------------------------------------------------
    boolean isVisible;

    // ------------------------------------------------------------------------------------------------------------------
    WebView webView;

    // ------------------------------------------------------------------------------------------------------------------
    ImageButton closeButton;

    // ------------------------------------------------------------------------------------------------------------------
    private StateListDrawable closeButtonStateListDrawables;

    // ------------------------------------------------------------------------------------------------------------------
    private boolean useCustomClose;

    // ------------------------------------------------------------------------------------------------------------------
    boolean allowOrientationChange;

    // ------------------------------------------------------------------------------------------------------------------
    MraidOrientation forceOrientation;

    // ------------------------------------------------------------------------------------------------------------------
    private MraidButtonPosition customClosePosition;

    // ------------------------------------------------------------------------------------------------------------------
    private boolean allowOffscreen;

    // ------------------------------------------------------------------------------------------------------------------
    private boolean supportsInlineVideo;

    // ------------------------------------------------------------------------------------------------------------------
    private Rect maxSize;

    // ------------------------------------------------------------------------------------------------------------------
    private Rect defaultPosition;

    // ------------------------------------------------------------------------------------------------------------------
    private Rect resizePosition;

    // ------------------------------------------------------------------------------------------------------------------
    private Rect screenSize;

    // ------------------------------------------------------------------------------------------------------------------
    private Rect expandSize;

    // ------------------------------------------------------------------------------------------------------------------
    Rect currentPosition;

    // ------------------------------------------------------------------------------------------------------------------
    private boolean destroyed;

    // ------------------------------------------------------------------------------------------------------------------
    protected boolean preCacheRequired;

    /**
     * Lets the anonymous WebViewClient pass this view to the listener, because this inside the
     * client refers to the client; destroy sets it to null.
     */
    private MraidView instance = this;

    /**
     * frame is in pixels and is handed to setFrame at the end. placementType is stored at once and
     * pushed to the page later through setPlacementType, after the bridge script has been
     * injected.
     */
    MraidView(Context context, Rect frame, MraidPlacementType placementType, MWX2OMManager omManager)
    {
        super(context);

        this.placementType = placementType;
        this.omManager = omManager;

        setPadding(0,0,0,0);
        // A zero-size FrameLayout.LayoutParams is needed now because setFrame casts
        // getLayoutParams and edits its fields; without it the first setFrame call would hit a
        // null.
        setLayoutParams(new LayoutParams(0,0));
        setBackgroundColor(Color.BLACK);

        // The WebView subclass supplies the inject method used for every native-to-page message.
        webView = new WebView(getContext());
        webView.setScrollContainer(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // The custom client is where every page-to-native bridge message arrives, as a URL
        // navigation.
        webView.setWebViewClient(buildWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // JavaScript must be enabled, or neither the bridge script nor any injected call would
        // run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // setFrame casts and resizes these params as well, so they must exist before it runs.
        webView.setLayoutParams(new LayoutParams(0,0));
        addView(webView);

        closeButtonStateListDrawables = new StateListDrawable();
        // Unpressed shows the regular image and pressed the white one; the touch listener switches
        // between these two states directly on the drawable.
        closeButtonStateListDrawables.addState(new int[]{-android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.cancel));
        closeButtonStateListDrawables.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.cancel_white));

        closeButton = new ImageButton(getContext());
        // updateCloseButton casts and edits these params, so they must exist before its first
        // call.
        closeButton.setLayoutParams(new LayoutParams(0,0));
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setPadding(0,0,0,0);
        closeButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        closeButton.setContentDescription("Close");

        // Makes the button draggable around the ad. Returning false passes the event on to the
        // button's own click handling, so a tap without movement still reaches the click listener
        // and closes the ad. Returning true for moves, and for an up after a drag, keeps a drag
        // from counting as a click.
        closeButton.setOnTouchListener(new View.OnTouchListener() {
            private float lastTouchX;
            private float lastTouchY;
            // Pointer whose movement drives the drag; reset to INVALID_POINTER_ID on up and on
            // cancel.
            private int activePointerId = MotionEvent.INVALID_POINTER_ID;
            // Set once any move shows a nonzero offset; checked on up to tell a drag from a tap.
            private boolean moved = false;
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                final int action = ev.getActionMasked();

                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        final int pointerIndex = ev.getActionIndex();
                        final float x = ev.getX();
                        final float y = ev.getY();

                        // Remember where we started (for dragging)
                        lastTouchX = x;
                        lastTouchY = y;
                        // Save the ID of this pointer (for dragging)
                        activePointerId = ev.getPointerId(0);
                        // Shows the pressed image at once; the first real move switches it back to
                        // unpressed.
                        closeButtonStateListDrawables.setState(new int[]{android.R.attr.state_pressed});
                        moved = false;
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        // Find the index of the active pointer and fetch its position
                        final int pointerIndex = ev.findPointerIndex(activePointerId);

                        // getX and getY are relative to the button, which moves with the finger.
                        // Comparing them with the grab point from ACTION_DOWN, which is not
                        // updated on moves, gives the step that keeps that point under the finger.
                        // Example: grabbed at x=10, finger now at x=14, so the button shifts 4 px
                        // right and the finger reads 10 again.
                        final float x = ev.getX(pointerIndex);
                        final float y = ev.getY(pointerIndex);

                        // Calculate the distance moved
                        final float dx = x - lastTouchX ;
                        final float dy = y - lastTouchY ;

                        // Any nonzero offset, however small, makes the gesture a drag.
                        if (dx != 0.0 || dy != 0.0) {
                            moved = true;
                            closeButtonStateListDrawables.setState(new int[]{-android.R.attr.state_pressed});
                        }

                        // setX and setY change the view's translation, which stays on top of any
                        // margins the layout sets later.
                        v.setX(v.getX() + dx);
                        v.setY(v.getY() + dy);

                        v.invalidate();
                        // Consuming moves keeps them from the button's own touch handling.
                        return true;
                    }

                    case MotionEvent.ACTION_UP: {
                        activePointerId = MotionEvent.INVALID_POINTER_ID;
                        if (moved) {
                            // a drag is no click: release the button without closing the ad
                            v.setPressed(false);
                            v.cancelLongPress();
                            return true;
                        }
                        // Falls through to return false, so a tap that never moved becomes a
                        // click.
                        break;
                    }

                    case MotionEvent.ACTION_CANCEL: {
                        activePointerId = MotionEvent.INVALID_POINTER_ID;
                        break;
                    }

                    case MotionEvent.ACTION_POINTER_UP: {
                        final int pointerIndex = ev.getActionIndex();
                        final int pointerId = ev.getPointerId(pointerIndex);

                        // If the dragging pointer lifts while another finger is down, the drag
                        // continues with the other one. Only indices 0 and 1 are considered: a
                        // lifted index 0 hands over to 1, and any other index hands over to 0.
                        if (pointerId == activePointerId) {
                            // This was our active pointer going up. Choose a new
                            // active pointer and adjust accordingly.
                            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                            // The new pointer's position becomes the reference, so the button does
                            // not jump by the distance between the two fingers.
                            lastTouchX = ev.getX(newPointerIndex);
                            lastTouchY = ev.getY(newPointerIndex);
                            activePointerId = ev.getPointerId(newPointerIndex);
                        }
                        break;
                    }
                }

                return false;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the same close path as an mraid close command from the page.
                close();
            }
        });

        addView(closeButton);

        // The bridge script is injected as one block before anything else, because every later
        // setter injects calls on the mraid object it defines. Any failure while reading is
        // swallowed, and the constructor carries on.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(getContext().getResources().openRawResource(R.raw.mraidjs)))) {
            String line;
            StringBuilder code = new StringBuilder();

            while ((line = in.readLine()) != null) {
                // readLine strips line endings, so each one is restored; otherwise a line comment
                // in the script would swallow the next line.
                code.append(line + "\n");
            }

            inject(code.toString());
        }
        catch (Throwable e) {
        }

        // These setters push the starting values into the page so the mraid object and the fields
        // agree. The values are LOADING, not viewable, native close button, orientation change
        // allowed, no forced orientation, close at top right, offscreen allowed, and inline video
        // offered.
        setState(MraidState.LOADING);
        setIsVisible(false);
        setUseCustomClose(false);
        setAllowOrientationChange(true);
        setForceOrientation(MraidOrientation.NONE);
        setCustomClosePosition(MraidButtonPosition.TOP_RIGHT);
        setAllowOffscreen(true);
        setSupportsInlineVideo(true);
        // Called although the field was assigned earlier, because only the setter informs the
        // page.
        setPlacementType(placementType);

        // Must follow the setters. setFrame ends in updateCloseButton, which reads
        // customClosePosition and useCustomClose, and it sets the currentPosition that
        // fireSizeChange needs.
        setFrame(frame);

        // Hooks the page's load event to mraid._call("load"). The client reacts to a mraid URL
        // with host load by running loadCommand, but only while LOADING and without pre-cache.
        inject(
                "window.addEventListener(\"load\", function () {" +
                        " mraid._call(\"load\");" +
                        " });");

        // Replaces window.orientation with a getter over a private variable that starts at 0. It
        // also adds mraid.orientation.set, which changes that value and dispatches an
        // orientationchange event.
        inject(
                "(function () {" +
                        " var orientationOverride = 0;" +
                        " mraid.orientation = {};" +
                        " mraid.orientation.set = function (orientation) {" +
                        " orientationOverride = orientation;" +
                        " window.dispatchEvent(new Event(\"orientationchange\"));" +
                        " };" +
                        " window.__defineGetter__(\"orientation\", function () {" +
                        " return orientationOverride;" +
                        " });" +
                        " })();");
    }

    // ------------------------------------------------------------------------------------------------------------------
    void setListener(MraidViewListener listener)
    {
        // The listener may stay null; every callback site checks for that first.
        this.listener = listener;
    }

    // ------------------------------------------------------------------------------------------------------------------
    public void inject(String js)
    {
        try {
            // After destroy, injected script is dropped instead of being sent to a released
            // WebView.
            if (destroyed) return;

            if (webView != null)
                webView.inject(js);
        }
        catch (Throwable ignored)
        {
            // Exceptions from injecting are printed and swallowed, so the caller's following steps
            // still run.
            ignored.printStackTrace();
        }
    }

    // ------------------------------------------------------------------------------------------------------------------
    private void dispatchOrientationChange()
    {
        if (destroyed) return;

        // Sends a plain orientationchange event on window, so page listeners for it run once
        // loading finishes.
        inject(
                "var event = document.createEvent('DeviceOrientationEvent');" +
                        "event.initEvent('orientationchange', false, false); window.dispatchEvent(event);");
    }

    // ------------------------------------------------------------------------------------------------------------------
    private void updateCloseButton()
    {
        if (destroyed) return;

        // A native close button is needed only for interstitials and expanded ads; in every other
        // case it is hidden.
        if ((placementType == MraidPlacementType.INTERSTITIAL) || (state == MraidState.EXPANDED))
        {
            Display defaultDisplay = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // Real metrics cover the whole display and give the density used to turn dp sizes back
            // into pixels.
            defaultDisplay.getRealMetrics(displayMetrics);

            // Button side in dp, scaled by density below.
            int buttonSize = 40;
            float factor = displayMetrics.density;
            // currentPosition is in dp, so its size times density gives the ad area in pixels.
            // Example: density 2 and a 320x50 dp position give 640x100 px and an 80 px button.
            // TOP_RIGHT then gets left margin 640-80=560 and top margin 0.
            int imageButtonWidth = (int)(Math.ceil(currentPosition.width() * factor));
            int imageButtonHeight = (int)(Math.ceil(currentPosition.height() * factor));
            LayoutParams layoutParams = (LayoutParams)closeButton.getLayoutParams();

            layoutParams.width = (int)Math.ceil(buttonSize * factor);
            layoutParams.height = (int)Math.ceil(buttonSize * factor);

            switch (customClosePosition)
            {
                case TOP_LEFT:
                    layoutParams.leftMargin = 0;
                    layoutParams.topMargin = 0;
                    break;
                case TOP_RIGHT:
                    layoutParams.leftMargin = imageButtonWidth - (int)Math.ceil(buttonSize * factor);
                    layoutParams.topMargin = 0;
                    break;
                case BOTTOM_LEFT:
                    layoutParams.leftMargin = 0;
                    layoutParams.topMargin = imageButtonHeight - (int)Math.ceil(buttonSize * factor);
                    break;
                case BOTTOM_RIGHT:
                    layoutParams.leftMargin = imageButtonWidth - (int)Math.ceil(buttonSize * factor);
                    layoutParams.topMargin = imageButtonHeight - (int)Math.ceil(buttonSize * factor);
                    break;
                case TOP_CENTER:
                    // Centers horizontally as half the area width minus half the button; 640 px
                    // and an 80 px button give 320-40=280. imageButtonWidth / 2 is integer
                    // division, so an odd width rounds down before Math.ceil.
                    layoutParams.leftMargin = (int)Math.ceil(imageButtonWidth / 2) - (int)Math.ceil((double)(buttonSize * factor) / 2);
                    layoutParams.topMargin = 0;
                    break;
                case BOTTOM_CENTER:
                    layoutParams.leftMargin = (int)Math.ceil(imageButtonWidth / 2) - (int)Math.ceil((double)(buttonSize * factor) / 2);
                    // Bottom edge minus button height: a 100 px area and an 80 px button give a
                    // top margin of 20.
                    layoutParams.topMargin = imageButtonHeight - (int)Math.ceil(buttonSize * factor);
                    break;
            }

            // With useCustomClose set, the native button is hidden and gets a transparent image;
            // otherwise it shows the two-state drawable.
            if (!useCustomClose)
            {
                closeButton.setImageDrawable(closeButtonStateListDrawables);
                closeButton.setVisibility(VISIBLE);
            }
            else
            {
                closeButton.setImageResource(android.R.color.transparent);
                closeButton.setVisibility(GONE);
            }
        }
        else
        {
            closeButton.setVisibility(GONE);
        }
    }

    // ------------------------------------------------------------------------------------------------------------------
    void setFrame(Rect frame)
    {
        // frame is in pixels relative to the parent. The method sizes this view and the WebView in
        // pixels, then reports dp values to the page.
        if (destroyed) return;

        if (webView == null)
        {
            Log.d("MWX2","webView is null in setFrame");
            return;
        }

        Display defaultDisplay = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getRealMetrics(displayMetrics);

        float factor = displayMetrics.density;

        int frameLeft = frame.left;
        int frameTop = frame.top;
        int frameWidth = frame.width();
        int frameHeight =  frame.height();

        LayoutParams layoutParams = (LayoutParams)getLayoutParams();
        layoutParams.leftMargin = frameLeft;
        layoutParams.topMargin = frameTop;
        layoutParams.width = frameWidth;
        layoutParams.height = frameHeight;

        layoutParams = (LayoutParams)webView.getLayoutParams();
        // The WebView fills this view from its top-left corner at the same pixel size.
        layoutParams.leftMargin =0;
        layoutParams.topMargin = 0;
        layoutParams.width = frameWidth;
        layoutParams.height = frameHeight;

        // Pixels become dp by dividing by density and rounding up. Example: at density 2.625, left
        // 100 px gives 38.1, rounded to 39, and width 1080 px gives 411.4, rounded to 412.
        int intLeft = (int)Math.ceil(frameLeft / factor);
        int intTop = (int)Math.ceil(frameTop / factor);
        int intWidth = (int)Math.ceil(frameWidth / factor);
        int intHeight = (int)Math.ceil(frameHeight / factor);

        // Right and bottom are built from the rounded left/top plus the rounded width/height, so
        // width and height stay exactly the rounded values.
        Rect frameRect = new Rect(intLeft, intTop, intLeft + intWidth, intTop + intHeight);

        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        Rect screenSizeRect = new Rect(0,0,(int)Math.ceil(screenWidth / factor), (int)Math.ceil(screenHeight / factor));

        // Expand size, resize position and max size all start as the full screen in dp.
        // expandProperties and resizeProperties from the page can later replace the expand and
        // resize values.
        setExpandSize(screenSizeRect);
        setResizePosition(screenSizeRect);
        // currentPosition must be set before fireSizeChange, which reports its width and height.
        setCurrentPosition(frameRect);
        fireSizeChange();
        setMaxSize(screenSizeRect);
        // The default position is captured only on the first call; later frames leave it as it
        // was.
        if (defaultPosition == null) setDefaultPosition(frameRect);
        setScreenSize(screenSizeRect);

        // Runs last because it places the close button from the new currentPosition.
        updateCloseButton();
    }

    // ------------------------------------------------------------------------------------------------------------------
    void destroy()
    {
        try {
            // Set first, so every guarded method, inject included, stops acting even if a later
            // step throws.
            destroyed = true;

            instance = null;
            if (webView != null)
            {
                try {
                    // webView.destroy runs only when no measurement manager exists or it is
                    // disabled; otherwise it is skipped, and only this reference is dropped.
                    if ((omManager == null) || (!omManager.isEnabled()))
                        webView.destroy();
                }
                catch (Throwable t) {
                }
                webView = null;
            }

            // Detaches the WebView and the close button from this view.
            removeAllViews();
        }
        catch (Throwable t) {
        }
    }

    /**
     * Finishes loading: it moves to DEFAULT, fires ready, places the close button and sends an
     * orientation event. Any exception in these steps reports onFailed and skips onLoaded, so each
     * call gives the listener exactly one of the two. It is reached from a mraid load message
     * without pre-cache, or from a precachecomplete URL.
     */
    private void loadCommand() {
        try {
            if (destroyed) return;

            // DEFAULT must be set before updateCloseButton, which decides visibility from the
            // state.
            setState(MraidState.DEFAULT);
            fireReady();
            updateCloseButton();
            dispatchOrientationChange();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            if (listener != null)
                listener.onFailed(this);
            return;
        }

        if (listener != null)
            listener.onLoaded(this);
    }

    // Ad events arriving as mwx:// URLs are only handled for pre-cached ads
    private void handleMWXURL(String url)
    {
        if (destroyed) return;

        if (preCacheRequired)
        {
            // These two checks match a substring after lower-casing, so any case and any
            // surrounding text count. They run before the exact-match switch.
            if (url.toLowerCase().indexOf("failload") != -1)
            {
                Log.d("MWX2","failload");
                if (listener != null)
                    listener.onFailed(this);
                return;
            }

            if (url.toLowerCase().indexOf("precachecomplete") != -1)
            {
                loadCommand();
                return;
            }

            // The remaining events need an exact, case-sensitive match of the whole URL; anything
            // else, such as an added query, goes to the default branch.
            switch (url)
            {
                case "mwx://omload":
                    fireOM_Load();
                    break;
                case "mwx://omstart":
                    fireOM_Start();
                    break;
                case "mwx://omfirstquartile":
                    fireOM_First_Quartile();
                    break;
                case "mwx://ommidpoint":
                    fireOM_Midpoint();
                    break;
                case "mwx://omthirdquartile":
                    fireOM_Third_Quartile();
                    break;
                case "mwx://omcomplete":
                    // Completion also sends an MWX2Reward bridge call with null parameters to the
                    // listener, before the measurement event.
                    if (listener != null)
                        listener.onBridge(this, "MWX2Reward", null);
                    fireOM_Complete();
                    break;
                case "mwx://omclick":
                    fireOM_Click();
                    break;
                case "mwx://ompause":
                    fireOM_Pause();
                    break;
                case "mwx://omresume":
                    fireOM_Resume();
                    break;
                case "mwx://omskip":
                    fireOM_Skip();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each fireOM method forwards one video event to the measurement manager and does nothing when
     * there is no manager.
     */
    private void fireOM_Load()
    {
        if (omManager != null)
            omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_LOADED);
    }

    private void fireOM_Start()
    {
        if (omManager != null)
            omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_STARTED);
    }

    private void fireOM_First_Quartile()
    {
        if (omManager != null)
            omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_FIRST_QUARTILE);
    }

    private void fireOM_Midpoint()
    {
        if (omManager != null)
            omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_MIDPOINT);
    }

    private void fireOM_Third_Quartile()
    {
        if (omManager != null)
            omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_THIRD_QUARTILE);
    }

    private void fireOM_Complete()
    {
        if (omManager != null)
            omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_COMPLETE);
    }

    private void fireOM_Pause()
    {
        if (omManager != null)
            omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_PAUSED);
    }

    private void fireOM_Resume()
    {
        if (omManager != null)
            omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_RESUMED);
    }

    private void fireOM_Skip()
    {
        if (omManager != null)
            omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_SKIPPED);
    }

    private void fireOM_Click()
    {
        if (omManager != null)
            omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_CLICKED);
    }

    private void fireOM_VolumeChange()
    {
        if (omManager != null)
            omManager.fireVideoEvent(MWX2OMManager.VideoEvent.AD_VOLUME_CHANGED);
    }

    // ------------------------------------------------------------------------------------------------------------------
    private WebViewClient buildWebViewClient()
    {
        // The client reads the enclosing view's fields at call time, so the destroyed, state and
        // preCacheRequired checks always see current values.
        return (new WebViewClient() {
            // Returning true tells the WebView the app handled the render-process loss, so the app
            // keeps running. Losses after destroy or from another WebView are ignored. A visible
            // ad is closed; one not yet shown is reported as failed, through instance.
            public boolean onRenderProcessGone(android.webkit.WebView view, RenderProcessGoneDetail detail)
            {
                Log.d("MWX2", "onRenderProcessGone");
                try {
                    if ((destroyed) || (view != webView)) return true;

                    if (isVisible)
                        close();
                    else if (listener != null)
                        listener.onFailed(instance);
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }

                return true;
            }
            // Returning true means the URL was handled here and the WebView must not load it;
            // false lets the WebView load it. Any exception, including a malformed URL rejected by
            // URI.create, ends in false.
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String fullUrl)
            {
                try {
                    String url = fullUrl;

                    if (destroyed) return false;

                    // data URLs go straight to the WebView, before any URI parsing.
                    if (url.startsWith("data"))
                        return (false);

                    URI uri = URI.create(url);

                    // This scheme test ignores case, while the mraid test below is case-sensitive.
                    if ((uri.getScheme().equalsIgnoreCase("mwx")) || (uri.getScheme().equalsIgnoreCase("mopub")))
                    {
                        handleMWXURL(url);
                        return true;
                    }
                    else if (uri.getScheme().equals("mraid")) {
                        String functionToCall = uri.getHost();
                        Map<String, String> parameters = new HashMap<String, String>();
                        String query = uri.getRawQuery();
                        if (query != null) {
                            for (String parameterPair : query.split("&")) {
                                // Splits on every '=' and keeps only the first two tokens after
                                // decoding, so a=b=c maps a to b. A key without '=' maps to null,
                                // and a repeated key keeps its last value.
                                String[] parameterTokens = parameterPair.split("=");
                                if (parameterTokens.length > 0) {
                                    String key = Uri.decode(parameterTokens[0]);
                                    String value = null;
                                    if (parameterTokens.length > 1) {
                                        value = Uri.decode(parameterTokens[1]);
                                    }
                                    parameters.put(key, value);
                                }
                            }
                        }

                        if (functionToCall.equals("load")) {
                            // With pre-cache, load instead waits for the precachecomplete URL
                            // handled by handleMWXURL.
                            if ((state == MraidState.LOADING) && (!preCacheRequired))
                                loadCommand();
                        } else if (functionToCall.equals("expandProperties")) {
                            try {
                                // Integer.parseInt also throws NumberFormatException for a missing
                                // (null) value, so both sizes must be present and numeric, or the
                                // old expandSize stays. The field is set directly, so the page is
                                // not sent _setExpandSize here.
                                int width = Integer.parseInt(parameters.get("width"));
                                int height = Integer.parseInt(parameters.get("height"));
                                expandSize = new Rect(0, 0, width, height);
                            } catch (NumberFormatException e) {
                                //ignore
                            }
                            String useCustomClose = parameters.get("useCustomClose");
                            if (useCustomClose != null) {
                                // Only the exact strings true and false change the flag; any other
                                // value keeps it.
                                if (useCustomClose.equals("true"))
                                    MraidView.this.useCustomClose = true;
                                else if (useCustomClose.equals("false"))
                                    MraidView.this.useCustomClose = false;
                                //else ignore
                            }
                            updateCloseButton();
                        } else if (functionToCall.equals("expand")) {
                            // The url argument is optional; when it is absent, onExpand receives
                            // null.
                            Uri expandUrl = parameters.get("url") != null ? Uri.parse(parameters.get("url")) : null;
                            expand(expandUrl);
                            // Runs after expand, so the button appears once the state is EXPANDED.
                            updateCloseButton();
                        } else if (functionToCall.equals("orientationProperties")) {
                            String allowOrientationChangeString = parameters.get("allowOrientationChange");
                            if (allowOrientationChangeString != null) {
                                if (allowOrientationChangeString.equals("true"))
                                    allowOrientationChange = true;
                                else if (allowOrientationChangeString.equals("false"))
                                    allowOrientationChange = false;
                                //else ignore
                            }
                            MraidOrientation forceOrientationMraid = MraidOrientation.forValue(parameters.get("forceOrientation"));
                            // A null from forValue leaves the current force orientation.
                            if (forceOrientationMraid != null)
                                forceOrientation = forceOrientationMraid;

                            // onReorient is called after every orientationProperties message,
                            // whether or not anything changed.
                            if (listener != null)
                                listener.onReorient(MraidView.this);
                        } else if (functionToCall.equals("resizeProperties")) {
                            try {
                                // All four numbers must parse, or the previous resizePosition
                                // stays; as with expandProperties, the page is not sent the new
                                // value.
                                int offsetX = Integer.parseInt(parameters.get("offsetX"));
                                int offsetY = Integer.parseInt(parameters.get("offsetY"));
                                int width = Integer.parseInt(parameters.get("width"));
                                int height = Integer.parseInt(parameters.get("height"));
                                resizePosition = new Rect(offsetX, offsetY, offsetX + width, offsetY + height);
                            } catch (NumberFormatException e) {
                                //ignore
                            }

                            MraidButtonPosition customClosePositionMraid = MraidButtonPosition.forValue(parameters.get("customClosePosition"));
                            // A null from forValue keeps the current close position.
                            if (customClosePositionMraid != null)
                                MraidView.this.customClosePosition = customClosePositionMraid;
                            String allowOffscreenString = parameters.get("allowOffscreen");
                            if (allowOffscreenString != null) {
                                if (allowOffscreenString.equals("true"))
                                    allowOffscreen = true;
                                else if (allowOffscreenString.equals("false"))
                                    allowOffscreen = false;
                                //else ignore
                            }
                            updateCloseButton();
                        } else if (functionToCall.equals("resize")) {
                            resize();
                        } else if (functionToCall.equals("close")) {
                            close();
                        } else if (functionToCall.equals("open")) {
                            Uri openUrl = Uri.parse(parameters.get("url"));
                            open(openUrl);
                        } else if (functionToCall.equals("log")) {
                            String message = parameters.get("message");
                            Log.d("MWX2", message);
                        } else {
                            // Any host not listed above goes to the listener's onBridge with the
                            // parsed parameters.
                            command(functionToCall, parameters);
                        }
                        return true;
                    } else if (state != MraidState.LOADING) {
                        // Other schemes are handled only after loading; during LOADING the method
                        // reaches return false and the WebView loads them. After loading, an http
                        // or https link loads in the WebView unless pre-cache is required. Every
                        // other URL goes to open.
                        if ((!preCacheRequired) && ((uri.getScheme().equalsIgnoreCase("http") || (uri.getScheme().equalsIgnoreCase("https")))))
                        {
                            return false;
                        }
                        else
                        {
                            open(Uri.parse(url));
                            return true;
                        }
                    }
                    return false;
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                    return false;
                }
            }
        });
    }

    // ------------------------------------------------------------------------------------------------------------------
    private void command(String command, Map<String, String> parameters)
    {
        if (destroyed) return;

        // Forwards a bridge command the client does not handle itself.
        if (listener != null)
            listener.onBridge(this, command, parameters);
    }

    // ------------------------------------------------------------------------------------------------------------------
    private void setDebug()
    {
        inject(String.format(Locale.US, "mraid._setDebug(1)"));
    }

    /**
     * Sends the state to the page, stores it, then fires stateChange. The field must be assigned
     * before fireStateChange reads it, or the event would carry the previous state.
     */
    private void setState(MraidState newState)
    {
        if (destroyed) return;

        inject(String.format(Locale.US,"mraid._setState(\"%s\");", newState.getIdentifier()));

        state = newState;

        fireStateChange();
    }

    void setPlacementType(MraidPlacementType newPlacementType)
    {
        if (destroyed) return;

        inject(String.format(Locale.US,"mraid._setPlacementType(\"%s\");", newPlacementType.getIdentifier()));

        placementType = newPlacementType;
    }

    /**
     * isVisible is stored before fireViewableChange reads it. It also decides whether a lost
     * render process closes the ad or reports failure.
     */
    void setIsVisible(boolean visible)
    {
        if (destroyed) return;

        inject(String.format(Locale.US,"mraid._setIsViewable(%s);", visible ? "true" : "false"));

        isVisible = visible;

        fireViewableChange();
    }

    /**
     * URLs with the two scheme names handleMWXURL accepts are routed there; every other URL is
     * handed to the listener's onOpen.
     */
    private void open(Uri url)
    {
        if (destroyed) return;

        if ((url.getScheme().equalsIgnoreCase("mwx")) || (url.getScheme().equalsIgnoreCase("mopub")))
        {
            handleMWXURL(url.toString());
        }
        else if (listener != null)
        {
            listener.onOpen(this, url);
        }
    }

    /**
     * Only DEFAULT or RESIZED ads expand; from any other state nothing happens and no error is
     * sent. Only the state changes here, and onExpand is notified; sizes are left to the listener.
     */
    private void expand(Uri URL)
    {
        if (destroyed) return;

        if (state == MraidState.DEFAULT || state == MraidState.RESIZED)
        {
            setState(MraidState.EXPANDED);

            if (listener != null)
                listener.onExpand(this, URL);
        }
    }

    private void setExpandSize(Rect size)
    {
        if (destroyed) return;

        // Sizes are sent in dp, as setFrame produced them.
        inject(String.format(Locale.US,"mraid._setExpandSize(%d, %d)", size.width(),size.height()));

        expandSize = size;
    }

    private void setUseCustomClose(boolean useCustomClose)
    {
        if (destroyed) return;

        inject(String.format(Locale.US,"mraid._setExpandPropertyUseCustomClose(%s)", useCustomClose ? "true" : "false"));

        this.useCustomClose = useCustomClose;
    }

    private void setAllowOrientationChange(boolean allowOrientationChange)
    {
        if (destroyed) return;

        inject(String.format(Locale.US,"mraid._setOrientationPropertyAllowOrientationChange(%s);", allowOrientationChange ? "true" : "false"));

        this.allowOrientationChange = allowOrientationChange;
    }

    private void setForceOrientation(MraidOrientation forceOrientation)
    {
        if (destroyed) return;

        inject(String.format(Locale.US,"mraid._setOrientationPropertyForceOrientation(\"%s\");", forceOrientation.getValue()));

        this.forceOrientation = forceOrientation;
    }

    /**
     * An inline ad in DEFAULT, or any ad already RESIZED, may resize. An EXPANDED ad gets an error
     * event naming the resize action, and other states are ignored.
     */
    private void resize()
    {
        if (destroyed) return;

        if (((placementType == MraidPlacementType.INLINE) && (state == MraidState.DEFAULT)) || (state == MraidState.RESIZED))
        {
            setState(MraidState.RESIZED);

            // resizePosition is an offset and size relative to the current position. Example:
            // current (0,0)-(320,50) with resizePosition (10,20)-(310,270) gives
            // (10,20)-(310,270). setFrame seeds resizePosition with the full-screen rect at offset
            // 0,0.
            setCurrentPosition(new Rect(currentPosition.left + resizePosition.left,
                    currentPosition.top + resizePosition.top,
                    currentPosition.left + resizePosition.left + resizePosition.width(),
                    currentPosition.top + resizePosition.top + resizePosition.height()));

            // The stateChange event goes out before the new position, and no sizeChange event is
            // fired here.
            if (listener != null)
                listener.onResize(this);
        }
        else if (state == MraidState.EXPANDED)
        {
            fireError("","resize");
        }
    }

    private void setResizePosition(Rect position)
    {
        if (destroyed) return;

        inject(String.format(Locale.US,"mraid._setResizePosition(%d, %d, %d, %d);", position.left, position.top, position.width(), position.height()));

        resizePosition = position;
    }

    private void setCustomClosePosition(MraidButtonPosition customClosePosition)
    {
        if (destroyed) return;

        inject(String.format(Locale.US,"mraid._setResizePropertyCustomClosePosition(\"%s\");", customClosePosition.getValue()));

        this.customClosePosition = customClosePosition;
    }

    private void setAllowOffscreen(boolean allowOffscreen)
    {
        if (destroyed) return;

        inject(String.format(Locale.US,"mraid._setResizePropertyAllowOffscreen(%s);", allowOffscreen ? "true" : "false"));

        this.allowOffscreen = allowOffscreen;
    }

    /**
     * Measurement sessions end on every call, even when no state transition follows.
     */
    private void close()
    {
        if (destroyed) return;

        if (omManager != null)
        {
            omManager.endDisplaySession();
            omManager.endVideoSession();
        }

        // An interstitial still in DEFAULT or LOADING is hidden. An expanded or resized ad of
        // either placement returns to DEFAULT, and the page gets a sizeChange with the stored
        // currentPosition. In any other state the listener is not told.
        if (((placementType == MraidPlacementType.INTERSTITIAL) && ((state == MraidState.DEFAULT) || (state == MraidState.LOADING))))
        {
            setState(MraidState.HIDDEN);

            if (listener != null)
                listener.onClose(this);
        }
        else if ((state == MraidState.EXPANDED || state == MraidState.RESIZED))
        {
            setState(MraidState.DEFAULT);

            fireSizeChange();

            if (listener != null)
                listener.onClose(this);
        }
    }

    private void setCurrentPosition(Rect position)
    {
        if (destroyed) return;

        // Sent as left, top, width and height in dp.
        inject(String.format(Locale.US,"mraid._setCurrentPosition(%d, %d, %d, %d);", position.left, position.top, position.width(), position.height()));

        this.currentPosition = position;
    }

    private void setMaxSize(Rect maxSize)
    {
        if (destroyed) return;

        inject(String.format(Locale.US,"mraid._setMaxSize(%d, %d);", maxSize.width(), maxSize.height()));

        this.maxSize = maxSize;
    }

    private void setDefaultPosition(Rect position)
    {
        if (destroyed) return;

        inject(String.format(Locale.US,"mraid._setDefaultPosition(%d, %d, %d, %d);", position.left, position.top, position.width(), position.height()));

        defaultPosition = position;
    }

    private void setScreenSize(Rect screenSize)
    {
        if (destroyed) return;

        inject(String.format(Locale.US,"mraid._setScreenSize(%d, %d);", screenSize.width(), screenSize.height()));

        this.screenSize = screenSize;
    }

    /**
     * Inline video is added to or removed from the page's feature list, not set as a value.
     */
    private void setSupportsInlineVideo(boolean supportsInlineVideo)
    {
        if (destroyed) return;

        if (supportsInlineVideo)
            inject("mraid._addFeature(\"inlineVideo\");");
        else
            inject("mraid._removeFeature(\"inlineVideo\");");

        this.supportsInlineVideo = supportsInlineVideo;
    }

    /**
     * Tells the page the bridge is ready; loadCommand calls it right after the state becomes
     * DEFAULT.
     */
    private void fireReady()
    {
        if (destroyed) return;

        inject("mraid._fireEvent(\"ready\");");
    }

    private void fireError(String message, String action)
    {
        if (destroyed) return;

        // Both strings go inside JavaScript double quotes exactly as given; the only caller passes
        // an empty message and the action name.
        inject(String.format(Locale.US,"mraid._fireEvent(\"error\", \"%s\", \"%s\");", message, action));
    }

    private void fireStateChange()
    {
        if (destroyed) return;

        inject(String.format(Locale.US,"mraid._fireEvent(\"stateChange\", \"%s\");", state.getIdentifier()));
    }

    private void fireViewableChange()
    {
        if (destroyed) return;

        inject(String.format(Locale.US,"mraid._fireEvent(\"viewableChange\", %s);", isVisible ? "true" : "false"));
    }

    /**
     * Reads currentPosition, so it needs a prior setCurrentPosition, which setFrame in the
     * constructor provides.
     */
    private void fireSizeChange()
    {
        if (destroyed) return;

        inject(String.format(Locale.US,"mraid._fireEvent(\"sizeChange\", %d, %d);", currentPosition.width(), currentPosition.height()));
    }
}
