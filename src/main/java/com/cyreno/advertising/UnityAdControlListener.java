/*
 * Callbacks for the host to receive reward, banner, click, logging, dismissal, timeout and
 * request-result events, each reported with its listed arguments.
 */
package com.cyreno.advertising;

public interface UnityAdControlListener
{
    void adRewarded(int errorCode);
    void adBannerReady();
    void adCrashData(String tag, String message);
    void adClick(String source, String netName, String clickInfo);
    void logEvent(String event, String data);
    void logAdData(String adData);
    void adParamsReady();
    void adDismissed();
    void adDisplayTimeout();
    void requestError();
    void requestSuccess();
}
