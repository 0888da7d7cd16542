// Stand-in for the IAB Open Measurement SDK (OM SDK build com.iab.omid.library.mobilityware): adsession.media.MediaEvents.
package com.iab.omid.library.mobilityware.adsession.media;

import android.util.Log;

import com.iab.omid.library.mobilityware.adsession.AdSession;

/** Records the video events of a session: each one is logged. */
public final class MediaEvents {

    private static final String TAG = "OMID";

    private final AdSession adSession;

    private MediaEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static MediaEvents createMediaEvents(AdSession adSession) {
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        return new MediaEvents(adSession);
    }

    private static void checkVolume(float volume) {
        if (volume < 0 || volume > 1) {
            throw new IllegalArgumentException("Invalid Media volume");
        }
    }

    private void record(String event) {
        Log.d(TAG, "media event: " + event);
    }

    public void loaded(VastProperties vastProperties) {
        if (vastProperties == null) {
            throw new IllegalArgumentException("VastProperties is null");
        }
        record("loaded");
    }

    public void start(float duration, float mediaPlayerVolume) {
        if (duration <= 0) {
            throw new IllegalArgumentException("Invalid Media duration");
        }
        checkVolume(mediaPlayerVolume);
        record("start");
    }

    public void firstQuartile() { record("firstQuartile"); }

    public void midpoint() { record("midpoint"); }

    public void thirdQuartile() { record("thirdQuartile"); }

    public void complete() { record("complete"); }

    public void pause() { record("pause"); }

    public void resume() { record("resume"); }

    public void skipped() { record("skipped"); }

    public void adUserInteraction(InteractionType interactionType) {
        if (interactionType == null) {
            throw new IllegalArgumentException("InteractionType is null");
        }
        record("adUserInteraction " + interactionType);
    }

    public void volumeChange(float mediaPlayerVolume) {
        checkVolume(mediaPlayerVolume);
        record("volumeChange");
    }
}
