package com.cyreno.advertising;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.mopub.mobileads.MoPubView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

// J15, J20-J23: each ad network's adapter, named in the ad params' Sources, through the game's UnityAdControl.
@RunWith(RobolectricTestRunner.class)
public class AdNetworksTest extends NetsHarness {

    @Test
    public void facebookAudienceNetworkShowsInterstitialRewardedAndBanner() {
        start("nets-fan");
        assertTrue(displayWhenReady("fanint"));
        await("adDismissed");
        assertEquals("FAN", adControl.getLastDisplayAdNetworkName());

        showRewardedWhenReady();
        await("adRewarded(0)");
        assertEquals("fanrew", adControl.getLastRewardedAdSourceName());

        adControl.showBanner(5);
        await("adBannerReady");
        assertNotNull(findView(com.facebook.ads.AdView.class));
    }

    @Test
    public void moPubShowsInterstitialRewardedBannerAndNative() throws Exception {
        System.setProperty("mopub.adserver", server.httpsUrl("")); // the setting that points the MoPub SDK at its ad server
        start("nets-mopub");
        assertTrue(displayWhenReady("mopubint"));
        await("adDismissed");
        assertEquals("MoPub", adControl.getLastDisplayAdNetworkName());

        showRewardedWhenReady();
        await("adRewarded(0)");
        assertEquals("mopubrew", adControl.getLastRewardedAdSourceName());

        adControl.showBanner(1);
        await("adBannerReady");
        assertNotNull(findView(MoPubView.class));

        requestNativeAd("native ad ready", adControl::isNativeAdReady);
        assertEquals("MoPub", adControl.unityAdNetName());
        assertEquals("Solitaire Tri", adControl.getNativeAdAttribute("Title"));
        assertArrayEquals(Files.readAllBytes(new File("src/test/resources/adcontrol/nets-icon.png").toPath()),
                adControl.getNativeAdIconImage());
        assertNotNull(adControl.getNativeAdPrivacyImage()); // the SDK's own
        adControl.readyToDisplayNativeAd();
        adControl.nativeDisplayAdFinished();
        assertTrue(lastAdData("NativeAd").contains("{\"key\":\"source\",\"value\":\"mopubnat\"}"));
    }

    @Test
    public void amazonBidWinsOverTheTierThenMoPubShowsIt() {
        start("nets-bidder");
        until("bid and tier ad", () -> adControl.getCachedAdInfo().contains("source=fanmain"));
        assertTrue(displayWhenReady("bidder"));
        await("adDismissed");
        assertEquals("Bidder", adControl.getLastDisplayAdNetworkName());
        assertTrue(adControl.getLastAdNets(), adControl.getLastAdNets().startsWith("D:Bidder:A9 "));
        assertTrue(lastAdData("Ad").contains("{\"key\":\"amazonbid\",\"value\":\"5.0\"}"));
    }

    @Test
    public void amazonBidKeywordsGoWithTheMoPubBanner() throws Exception {
        MWAdNetController.AmazonInitialised = false;
        start("nets-amazon");
        awaitMoPubAndAmazonBid();
        adControl.showBanner(5);
        await("adBannerReady");
        assertEquals("amzn_b:amz-banner,amzn_h:aax-us-east.amazon-adsystem.com,amznslots:m320x50", moPubBannerKeywords());
    }

    @Test
    public void mwxInterstitialFromItsAdServerThenRewardedAndNative() throws Exception {
        start("nets-mwx");
        assertTrue(displayWhenReady("mwxint"));
        assertTrue(server.count("GET /ads/adserver/m/ad?v=6&id=nets-mwxint&") > 0);
        await("adDismissed");
        assertEquals("MWX", adControl.getLastDisplayAdNetworkName());

        showRewardedWhenReady();
        await("adRewarded(0)");
        assertEquals("mwxrew", adControl.getLastRewardedAdSourceName());
        assertTrue(server.count("GET /ads/adserver/m/ad?v=6&id=nets-mwxrew&") > 0);

        requestNativeAd("native ad ready", adControl::isNativeAdReady);
        assertEquals("MWX", adControl.unityAdNetName());
        assertEquals("Play Spider", adControl.getNativeAdAttribute("Title"));
        assertArrayEquals(Files.readAllBytes(new File("src/test/resources/adcontrol/nets-icon.png").toPath()),
                adControl.getNativeAdIconImage());
    }

    @Test
    public void mwx2TakesOverFromMwxAndShowsTheFanBidWithItsTrackedPrice() throws Exception {
        start("nets-mwx2");
        assertTrue(displayWhenReady("x2fan"));
        await("adDismissed");
        assertEquals("MWX2", adControl.getLastDisplayAdNetworkName());
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("POST /ads/adserver/m/ad?") && r.contains("&id=nets-x2fan&")));
        assertNull(shadowOf(activity).getNextStartedActivity()); // FAN showed it, not the MWX2 ad activity
        assertTrue(server.awaitRequest("GET /ads/adserver/track/imp?id=nets-x2fan", 60000));
        String shown = lastAdData("Ad");
        assertTrue(shown, shown.contains("{\"key\":\"price\",\"value\":\"2.5\"}") && shown.contains("{\"key\":\"bidder\",\"value\":\"Acme\"}"));

        requestNativeAd("native ad ready", adControl::isNativeAdReady);
        assertEquals("MWX2", adControl.unityAdNetName());
        assertEquals("Play Spider", adControl.getNativeAdAttribute("Title"));
        adControl.readyToDisplayNativeAd();
        adControl.nativeDisplayAdFinished();
        String nativeShown = lastAdData("NativeAd");
        assertTrue(nativeShown, nativeShown.matches(".*\\{\"key\":\"response_time\",\"value\":\"?\\d{1,5}\"?\\}.*"));
        until("a FAN bidder token", () -> server.requests().stream().anyMatch(r -> r.contains("&id=nets-x2fan&") && r.contains("fbtoken")));

        // Unity's bid: its token goes with the request, the Unity payload that comes back is loaded and shown by Unity Ads,
        // and the rewarded ad's data carries the price tracked from its response
        showRewardedWhenReady();
        await("adRewarded(0)");
        assertEquals("x2unity", adControl.getLastRewardedAdSourceName());
        int request = server.requests().indexOf(server.requests().stream().filter(r -> r.contains("&id=nets-x2unity&")).findFirst().get());
        String bid = server.bodies().get(request);
        assertTrue(bid, bid.contains("\"unity\":{") && bid.contains("\"appid\":\"4400001\"") && bid.contains("\"placementid\":\"x2-rewarded\""));
        String rewardedShown = lastAdData("Rewarded");
        assertTrue(rewardedShown, rewardedShown.contains("{\"key\":\"price\",\"value\":\"1.5\"}"));
    }

    private void showRewardedWhenReady() {
        callbacks.clear();
        adControl.activateRewardedAd();
        until("rewarded ad available", adControl::isRewardedAdAvailable);
        assertTrue(adControl.displayRewardedAd());
        await("adDismissed");
    }
}
