// Stand-in for the IAB Open Measurement SDK (OM SDK build com.iab.omid.library.mobilityware): adsession.AdSession.
package com.iab.omid.library.mobilityware.adsession;

import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Keeps the session's state (registered view, obstructions, started, finished) and logs its steps. */
public final class AdSession {

    static final String TAG = "OMID";

    final AdSessionConfiguration configuration;
    final AdSessionContext context;
    private View adView;
    private final List<View> friendlyObstructions = new ArrayList<>();
    boolean started;
    boolean finished;
    boolean hasAdEvents;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (!com.iab.omid.library.mobilityware.Omid.isActive()) {
            throw new IllegalStateException("Method called before OM SDK activation");
        }
        if (configuration == null) {
            throw new IllegalArgumentException("AdSessionConfiguration is null");
        }
        if (context == null) {
            throw new IllegalArgumentException("AdSessionContext is null");
        }
        AdSession session = new AdSession(configuration, context);
        Log.d(TAG, "createAdSession: " + configuration.creativeType);
        return session;
    }

    public void registerAdView(View adView) {
        if (finished) {
            return;
        }
        if (adView == null) {
            throw new IllegalArgumentException("AdView is null");
        }
        this.adView = adView;
        friendlyObstructions.remove(adView);
        Log.d(TAG, "registerAdView: " + adView.getClass().getSimpleName());
    }

    public void addFriendlyObstruction(View friendlyObstruction, FriendlyObstructionPurpose purpose, String detailedReason) {
        if (finished) {
            return;
        }
        if (friendlyObstruction == null) {
            throw new IllegalArgumentException("FriendlyObstruction is null");
        }
        if (detailedReason != null && (detailedReason.length() > 50 || !detailedReason.matches("[A-Za-z0-9 ]*"))) {
            throw new IllegalArgumentException("FriendlyObstruction has detailed reason that contains characters not in [a-z][A-Z][0-9] or space or is longer than 50 characters");
        }
        if (!friendlyObstructions.contains(friendlyObstruction)) {
            friendlyObstructions.add(friendlyObstruction);
        }
        Log.d(TAG, "addFriendlyObstruction: " + purpose);
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        Log.d(TAG, "start: " + (adView != null ? "with" : "without") + " a registered ad view, "
                + friendlyObstructions.size() + " friendly obstruction(s)");
    }

    public void finish() {
        if (finished) {
            return;
        }
        finished = true;
        adView = null;
        friendlyObstructions.clear();
        Log.d(TAG, "finish");
    }
}
