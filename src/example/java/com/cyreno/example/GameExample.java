package com.cyreno.example;

import android.content.Intent;
import android.net.Uri;
import android.view.WindowInsets;

import com.cyreno.sflnativeandroidutils.SFLLaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// The game's part: Android (Robolectric) launches the game's activity with a launch URL, and the example
// prints what the library sends to the game (UnitySendMessage, which the Unity stand-in logs under "Unity").
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    static void printUnityMessages() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) System.out.println("UnitySendMessage " + item.msg);
        ShadowLog.clear();
    }

    @Test
    public void run() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("cyreno://launch?from=example"));
        ActivityController<SFLLaunchActivity> game = Robolectric.buildActivity(SFLLaunchActivity.class, launch).setup();
        System.out.println("GetLaunchURL() = " + SFLLaunchActivity.GetLaunchURL());
        game.get().findViewById(android.R.id.content).dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cyreno://offer?id=7")));
        printUnityMessages();
    }
}
