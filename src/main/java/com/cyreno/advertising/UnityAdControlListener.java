package com.cyreno.advertising;

public interface UnityAdControlListener
{
    void adRewarded(int rewardAmount);
    void adBannerReady();
    void adCrashData(String tag, String message);
    void adClick(String source, String gameName, String appName);
    void logEvent(String event, String data);
    void logAdData(String adData);
    void adParamsReady();
    void adDismissed();
    void adDisplayTimeout();
    void requestError();
    void requestSuccess();
}
