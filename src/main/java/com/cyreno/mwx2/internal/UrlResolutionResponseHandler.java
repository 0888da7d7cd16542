/*
 * Callback contract receiving a resolved URL, or a notice that resolution failed.
 */
package com.cyreno.mwx2.internal;

public interface UrlResolutionResponseHandler {
    void processUrlResolutionResponse(String url);
    void processUrlResolutionError();
}
