package com.cyreno.advertising;

import static org.junit.Assert.fail;

import android.app.Activity;

import com.cyreno.sflnativeandroidutils.SFLLaunchActivity;
import com.cyreno.stubserver.StubAdServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// The game's side of the ad control: its activity, the stand-in ad server and a listener that records every callback.
public abstract class AdControlHarness {
    protected StubAdServer server;
    protected ActivityController<SFLLaunchActivity> game;
    protected Activity activity;
    protected UnityAdControl adControl;
    protected final List<String> callbacks = new ArrayList<>();

    @Before
    public void startGame() throws Exception {
        StubAdServer.trustKeystore();
        server = new StubAdServer(new File("src/test/resources/adcontrol")).start();
        MWAdNetController.adParams = null;
        game = Robolectric.buildActivity(SFLLaunchActivity.class).setup();
        activity = game.get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected UnityAdControl startAdControl(String params, boolean testInfo) {
        adControl = new UnityAdControl(activity, new RecordingListener(), server.httpUrl("/adparams/" + params + ".json"),
                testInfo, false, false, "2022.3");
        await("adParamsReady");
        return adControl;
    }

    protected void await(String callback) {
        for (int i = 0; i < 400; i++) {
            synchronized (callbacks) { if (callbacks.contains(callback)) return; }
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try { Thread.sleep(10); } catch (InterruptedException e) { }
        }
        fail("no " + callback + " in " + callbacks);
    }

    class RecordingListener implements UnityAdControlListener {
        void add(String callback) { synchronized (callbacks) { callbacks.add(callback); } }
        public void adRewarded(int rewardAmount) { add("adRewarded(" + rewardAmount + ")"); }
        public void adBannerReady() { add("adBannerReady"); }
        public void adCrashData(String tag, String message) { add("adCrashData(" + tag + ")"); }
        public void adClick(String source, String gameName, String appName) { add("adClick(" + source + ")"); }
        public void logEvent(String event, String data) { add("logEvent(" + event + ")"); }
        public void logAdData(String adData) { add("logAdData"); }
        public void adParamsReady() { add("adParamsReady"); }
        public void adDismissed() { add("adDismissed"); }
        public void adDisplayTimeout() { add("adDisplayTimeout"); }
        public void requestError() { add("requestError"); }
        public void requestSuccess() { add("requestSuccess"); }
    }
}
