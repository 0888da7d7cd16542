package com.cyreno.advertising;

import static org.junit.Assert.*;

import com.mopub.mobileads.MoPubView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Rules in MWAdNetController / MWAdNetTier / MWAdNetBidderTier / MWAmazonBidderAdapter that the network jobs rest on.
@RunWith(RobolectricTestRunner.class)
public class TierRulesTest extends NetsHarness {

    @Test
    public void tierPayingMoreKeepsItsAdThenTheBidderTierShowsItsHighestPrice() {
        // Polls until the 8.0 bid is cached, so the display choice below is made against it and
        // not against an empty cache.
        start("nets-bidrules");
        until("bids in", () -> adControl.getCachedAdInfo().contains("source=fanfloor price=8.0"));
        assertTrue(displayWhenReady("fanmain"));   // tier threshold 9.0 beats the best bid 8.0
        await("adDismissed");
        assertTrue(lastAdData("Ad").contains("{\"key\":\"source\",\"value\":\"fanmain\"}"));

        // Clearing the callbacks makes the next await("adDismissed") wait for the second ad
        // instead of matching the first one's dismissal.
        callbacks.clear();                          // the tier's session cap is used up: the bidder tier's best, 8.0 over Amazon's 5.0
        until("time for ad", adControl::isTimeForAd);
        assertTrue(adControl.displayAd());
        await("adDismissed");
        assertTrue(lastAdData("Ad").contains("{\"key\":\"source\",\"value\":\"fanfloor\"}"));
    }

    @Test
    public void failedBannerAndNativeSourcesGiveWayToTheTierBackfill() {
        start("nets-fallback");                     // their empty netids make the stand-ins fail
        // showBanner is called again on every poll until the MoPub view is in the layout.
        until("banner placed", () -> { adControl.showBanner(5); return findView(MoPubView.class) != null; });
        await("adBannerReady");
        // No AdView of the Facebook library was left in the layout by the failed source.
        assertNull(findView(com.facebook.ads.AdView.class));

        requestNativeAd("native ad ready", adControl::isNativeAdReady);
        assertEquals("MWX", adControl.unityAdNetName());
        assertEquals("Play Spider", adControl.getNativeAdAttribute("Title"));
    }

    @Test
    public void amazonBidBelowTheBannerPriceFloorIsNotPassedOn() throws Exception {
        // The flag is static and survives earlier tests, so it is reset for this start to
        // initialise Amazon again.
        MWAdNetController.AmazonInitialised = false;
        start("nets-amazonfloor");                  // bid worth 3.0, MoPub banner floor 4.0
        awaitMoPubAndAmazonBid();
        adControl.showBanner(5);
        await("adBannerReady");
        // No keywords on the MoPub banner shows that the 3.0 bid, being under the 4.0 floor, was
        // dropped.
        assertNull(moPubBannerKeywords());
    }
}
