/*
 * Base class for MRAID controllers. It holds the context, the listener and the MraidView, and
 * forwards the view's load, failure and bridge events to the listener. startFailTimer arms a
 * countdown whose expiry stops the web view, reports onFailed and sends a tracking request to
 * failUrl; stopFailTimer cancels it. destroy marks the controller destroyed, which silences bridge
 * and close-button calls, and releases the view.
 */
package com.cyreno.mwx2.internal.mraid;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.cyreno.mwx2.internal.RequestData;
import com.cyreno.mwx2.internal.TrackerRequestHandler;
import com.cyreno.mwx2.internal.TrackerResponseHandler;
import com.cyreno.mwx2.internal.WebView;

import java.util.Locale;
import java.util.Map;

public abstract class MraidViewController<T extends MraidListener> implements MraidViewListener {

    protected final Context context;
    protected final T listener;
    protected MraidView mraidView;
    protected ViewGroup viewGroup;
    /**
     * Once true, bridge events and close-button calls are ignored.
     */
    protected boolean destroyed;
    /**
     * Package-private so that subclasses in this package can set it before the timer starts. A
     * null or empty value skips the tracking call.
     */
    String failUrl;
    private CountDownTimer failTimer;

    public MraidViewController(Context context, T listener) {
        this.context = context;
        this.listener = listener;
    }

    public void showCloseButton() {
        try {
            if (destroyed) {
                return;
            }
            // Any throwable, such as one from a null view, is ignored silently.
            mraidView.closeButton.setVisibility(View.VISIBLE);
        } catch (Throwable th) {
        }
    }

    public void hideCloseButton() {
        try {
            if (destroyed) {
                return;
            }
            mraidView.closeButton.setVisibility(View.GONE);
        } catch (Throwable th) {
        }
    }

    @Override
    public void onLoaded(MraidView mraidView) {
        if (listener != null) {
            listener.onLoaded(this);
        }
    }

    @Override
    public void onFailed(MraidView mraidView) {
        if (listener != null) {
            listener.onFailed(this);
        }
    }

    @Override
    public void onBridge(MraidView mraidView, String command, Map<String, String> parameters) {
        if (destroyed) {
            return;
        }
        if (listener != null) {
            listener.onBridge(this, command, parameters);
        }
    }

    public final void destroy() {
        destroyed = true;
        // The timer is stopped before the view is released, so it cannot report onFailed for a
        // destroyed controller.
        stopFailTimer();
        if (mraidView != null) {
            mraidView.destroy();
            mraidView = null;
        }
    }

    void startFailTimer(long failTimerMillis) {
        // The one-second tick does nothing; only expiry matters. For example, 10000 calls onFinish
        // after ten seconds.
        failTimer = new CountDownTimer(failTimerMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                onFailTimerFinished();
            }
        }.start();
    }

    public void stopFailTimer() {
        try {
            if (failTimer != null) {
                failTimer.cancel();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void onFailTimerFinished() {
        try {
            mraidView.webView.stopLoading();
        } catch (Throwable th) {
        }

        // onFailed is reported even if stopping the load threw.
        onFailed(mraidView);

        if (failUrl != null && !failUrl.isEmpty()) {
            TrackerRequestHandler.track(failUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(String data) {
                    Log.d("MWX2", String.format(Locale.US, "X-Failurl called %s successfully", failUrl));
                }

                @Override
                public void processTrackerError(Throwable error) {
                    Log.d("MWX2", String.format(Locale.US, "X-Failurl call to %s failed", failUrl));
                }
            });
        }
    }

    /**
     * Requires the view to still exist; both destroy and the subclass's onDestroy set it to null.
     */
    public WebView getWebView() {
        return mraidView.webView;
    }

    public ImageButton getCloseButton() {
        return mraidView.closeButton;
    }
}
