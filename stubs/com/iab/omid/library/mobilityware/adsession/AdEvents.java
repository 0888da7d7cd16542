// Stand-in for the IAB Open Measurement SDK (OM SDK build com.iab.omid.library.mobilityware): adsession.AdEvents.
package com.iab.omid.library.mobilityware.adsession;

import android.util.Log;

public final class AdEvents {

    private final AdSession adSession;
    private boolean loaded;
    private boolean impression;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        if (adSession.hasAdEvents) {
            throw new IllegalStateException("AdEvents already exists for AdSession");
        }
        if (adSession.finished) {
            throw new IllegalStateException("AdSession is finished");
        }
        adSession.hasAdEvents = true;
        return new AdEvents(adSession);
    }

    public void loaded() {
        if (adSession.finished) {
            throw new IllegalStateException("AdSession is finished");
        }
        if (adSession.configuration.impressionOwner != Owner.NATIVE) {
            throw new IllegalStateException("Impression event is not owned by this AdSession");
        }
        if (loaded) {
            throw new IllegalStateException("Loaded event can only be sent once");
        }
        loaded = true;
        // Only logs; the SDK sends the event to the session's verification scripts.
        Log.d(AdSession.TAG, "loaded");
    }

    public void impressionOccurred() {
        if (adSession.finished) {
            throw new IllegalStateException("AdSession is finished");
        }
        if (!adSession.started) {
            throw new IllegalStateException("AdSession is not started");
        }
        if (adSession.configuration.impressionOwner != Owner.NATIVE) {
            throw new IllegalStateException("Impression event is not owned by this AdSession");
        }
        if (!impression) {
            impression = true;
            Log.d(AdSession.TAG, "impressionOccurred");
        }
    }
}
