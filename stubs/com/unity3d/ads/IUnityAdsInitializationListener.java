// Stand-in for Unity Ads' IUnityAdsInitializationListener (com.unity3d.ads): initialization results.
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();

    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
