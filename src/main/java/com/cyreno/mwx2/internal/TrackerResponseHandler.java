/*
 * Callback contract for delivering a tracker request's response text or its failure.
 */
package com.cyreno.mwx2.internal;

public interface TrackerResponseHandler {
    void processTrackerResponse(String response);
    void processTrackerError(Throwable exception);
}
