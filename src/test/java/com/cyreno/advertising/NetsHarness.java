package com.cyreno.advertising;

import android.view.View;
import android.view.ViewGroup;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

// The game's side for the ad network and tier tests: also keeps what logAdData reports and waits for any condition.
public abstract class NetsHarness extends AdControlHarness {
    protected final List<String> adData = new ArrayList<>();

    protected UnityAdControl start(String params) {
        return startAdControl(params, new DataListener(), false, false, false);
    }

    /** Waits for a loaded interstitial from the source and for the game's minimum ad time, then shows it. */
    protected boolean displayWhenReady(String source) {
        // A source name ends at ";" or a space in the cached info. Matching either end keeps a
        // name from matching a longer name it is the start of.
        until(source + " ready", () -> adControl.getCachedAdInfo().contains("source=" + source + ";")
                || adControl.getCachedAdInfo().contains("source=" + source + " "));
        until("time for ad", adControl::isTimeForAd);
        return adControl.displayAd();
    }

    /** A MoPub banner takes the Amazon bid that has come in by then: the game shows it once MoPub is up and the first bid is in. */
    protected void awaitMoPubAndAmazonBid() {
        // Both fields are private and read by reflection. amazonKeywords is null until the first
        // bid has come in.
        until("MoPub and an Amazon bid", () -> MWMoPubAdapter.sdkReady
                && ReflectionHelpers.getField(ReflectionHelpers.getField(MWAdNetController._instance, "amazonBidderAdapter"), "amazonKeywords") != null);
    }

    protected String lastAdData(String event) {
        synchronized (adData) {
            // Newest first. Returns an empty string, not null, when no entry has the event.
            for (int i = adData.size() - 1; i >= 0; i--) if (adData.get(i).contains("\"value\":\"" + event + "\"")) return adData.get(i);
        }
        return "";
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(Class<T> type) {
        // Breadth-first from the decor view: the first matching view nearest the top wins.
        List<View> todo = new ArrayList<>();
        todo.add(activity.getWindow().getDecorView());
        while (!todo.isEmpty()) {
            View v = todo.remove(0);
            // isShown skips views that are attached but hidden, or under a hidden parent.
            if (type.isInstance(v) && v.isShown()) return (T) v;
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) todo.add(((ViewGroup) v).getChildAt(i));
        }
        return null;
    }

    /** The keywords the placed MoPub banner was loaded with. */
    protected String moPubBannerKeywords() throws Exception {
        java.lang.reflect.Field keywords = com.mopub.mobileads.MoPubView.class.getDeclaredField("mKeywords");
        keywords.setAccessible(true);
        // Throws a NullPointerException when no shown MoPubView is found, since mKeywords is an
        // instance field.
        return (String) keywords.get(findView(com.mopub.mobileads.MoPubView.class));
    }

    class DataListener extends RecordingListener {
        @Override public void logAdData(String data) {
            // lastAdData reads the list under the same lock.
            synchronized (adData) { adData.add(data); }
            super.logAdData(data);
        }
    }
}
