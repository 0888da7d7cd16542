package com.cyreno.sflnativeandroidutils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.WindowInsets;

import com.cyreno.stubserver.StubAdServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SFLNativeUtilsTest {

    private ActivityController<SFLLaunchActivity> controller;
    private Activity activity;

    @Before
    public void launch() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("cyreno://start?level=3"));
        controller = Robolectric.buildActivity(SFLLaunchActivity.class, launch).setup();
        activity = controller.get();
        // Drops log lines written during setup so the checks below only see messages sent by each
        // test.
        ShadowLog.clear();
    }

    static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Messages to the game are read back from log entries tagged "Unity", in the form
        // "GameManager.Method(args)".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }

    static String waitForUnityMessage(String method) throws InterruptedException {
        // Polls for up to 60 s. Each pass idles the main looper so posted callbacks run, then
        // matches on the "GameManager.<method>(" prefix and returns the first hit.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            for (String message : unityMessages()) if (message.startsWith("GameManager." + method + "(")) return message;
            Thread.sleep(25);
        }
        // fail() throws, so the return below never runs.
        fail("no " + method + " in " + unityMessages());
        return null;
    }

    @Test
    public void launchActivityPassesLaunchUrlAndInsetsToTheGame() {
        assertSame(activity, UnityPlayer.currentActivity);
        // The launch URL comes from the data of the intent the activity was started with.
        assertEquals("cyreno://start?level=3", SFLLaunchActivity.GetLaunchURL());

        // A later intent replaces the stored URL and is also sent to the game.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cyreno://offer/7")));
        assertTrue(unityMessages().contains("GameManager.LaunchURL(cyreno://offer/7)"));
        assertEquals("cyreno://offer/7", SFLLaunchActivity.GetLaunchURL());

        WindowInsets insets = new WindowInsets.Builder().build();
        activity.findViewById(android.R.id.content).dispatchApplyWindowInsets(insets);
        assertTrue(unityMessages().contains("GameManager.AndroidWindowInsetsChanged(" + insets + ")"));
        assertEquals(insets.toString(), SFLUtils.GetWindowInsets());
    }

    @Test
    public void textIsRenderedIntoThePackedAtlas() {
        final SFLTextRenderAtlas[] rendered = new SFLTextRenderAtlas[1];
        // Strings are passed already encoded, as the game would pass them.
        String[] strings = { SFLUtils.EncodeStringForUnity("Hello"), SFLUtils.EncodeStringForUnity("World wide") };
        SFLTextRenderer.RenderText(strings, 20f, 200f, new SFLTextRendererCB() {
            public SFLTexturePackerResults PackRectangles(SFLPackedTextureArguments args) {
                return new ShelfPacker(args.GetPackedX(), args.GetPackedY());
            }
            public void OnNativeTextRendered(SFLTextRenderAtlas atlas) { rendered[0] = atlas; }
        });
        SFLTextRenderAtlas atlas = rendered[0];
        // The atlas width is the 256 reported by ShelfPacker.
        assertEquals(256, atlas.GetAtlasWidth());
        // There is one colour value per atlas pixel.
        assertEquals(atlas.GetAtlasWidth() * atlas.GetAtlasHeight(), atlas.GetAtlasColors().length);
        // The second row starts at rowHeight / height, which lies strictly between 0 and 1 once
        // normalised.
        assertTrue(atlas.GetPackedY()[1] > 0 && atlas.GetPackedY()[1] < 1);
        assertTrue(atlas.GetPackedWidths()[1] > atlas.GetPackedWidths()[0]);
    }

    // The game's packer: one string per row of a 256 x 2^n atlas, normalised to 0..1.
    static class ShelfPacker implements SFLTexturePackerResults {
        final float[] x, y, w, h;
        final int height;
        ShelfPacker(float[] widths, float[] heights) {
            // Clones, so normalising does not change the width and height arrays held by args.
            x = new float[widths.length]; y = new float[widths.length]; w = widths.clone(); h = heights.clone();
            int rowHeight = 0;
            // Every row takes the tallest string's height, rounded up to a whole pixel.
            for (float rowH : heights) rowHeight = Math.max(rowHeight, (int) Math.ceil(rowH));
            for (int i = 0; i < widths.length; i++) y[i] = i * rowHeight;
            // For example, two rows of 23 px need 46 px, which rounds up to a height of 64.
            height = SFLUtils.RoundUpToNextPowerOf2(rowHeight * widths.length);
        }
        public int GetHeight() { return height; }
        public int GetWidth() { return 256; }
        public float[] GetPackedTextureX() { return x; }
        public float[] GetPackedTextureY() { return y; }
        public float[] GetPackedTextureWidth() { return w; }
        public float[] GetPackedTextureHeight() { return h; }
        public void NormalizePackedRects() {
            for (int i = 0; i < x.length; i++) { x[i] /= 256; w[i] /= 256; y[i] /= height; h[i] /= height; }
        }
    }

    @Test
    public void pickedImageIsSavedOrFailureReported() throws Exception {
        File picked = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SFLImagePicker.Show("Pick", 128, "avatar.png"); // the game asks for at most 128 pixels a side
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        SFLImagePicker picker = (SFLImagePicker) activity.getFragmentManager().findFragmentByTag("customimagepicker");
        // Delivers the picker result directly, with request code 1 and the picked file's URI.
        picker.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String message = waitForUnityMessage("OnImagePickerSucceeded");
        File saved = activity.getFileStreamPath("avatar.png");
        assertEquals("GameManager.OnImagePickerSucceeded(" + picked.getPath() + ",-," + saved.getPath() + ")", message);
        // 600 -> 300 -> 150 -> 75, the first width no larger than 128.
        try (FileInputStream in = new FileInputStream(saved)) {
            assertEquals(75, BitmapFactory.decodeStream(in).getWidth()); // 600 halved until it fits
        }

        SFLImagePicker.Show("Pick", 512, "avatar.png");
        ShadowLooper.idleMainLooper();
        picker = (SFLImagePicker) activity.getFragmentManager().findFragmentByTag("customimagepicker");
        // A cancelled pick with no data must report the failure to the game.
        picker.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals("GameManager.OnImagePickerFailed(Failed to pick the image)", waitForUnityMessage("OnImagePickerFailed"));
    }

    private AlertDialog showNicknameDialog() {
        SFLNicknameDialog.Show("Name", "Pick a name", "Nickname", "Cancel", "OK", SFLUtils.EncodeStringForUnity("Old"));
        // Show only starts the dialog activity. Robolectric does not launch started activities, so
        // it is built here from that intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(SFLNicknameDialog.class, started).setup();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void nicknameDialogConfirmsOrCancels() {
        AlertDialog dialog = showNicknameDialog();
        assertEquals("Old", ((android.widget.EditText) shadowOf(dialog).getView()).getText().toString());
        ((android.widget.EditText) shadowOf(dialog).getView()).setText("  Ace ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(unityMessages().contains("GameManager.OnNicknameDialogConfirmed(" + SFLUtils.EncodeStringForUnity("Ace") + ")"));

        showNicknameDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(unityMessages().contains("GameManager.OnNicknameDialogCancelled()"));
    }

    @Test
    public void scheduledNotificationFiresAndIsShown() throws Exception {
        SFLNotificationServices services = SFLNotificationServices.instance();
        services.createNotificationChannel("daily", "Daily", "Daily bonus", NotificationManager.IMPORTANCE_DEFAULT);
        long when = System.currentTimeMillis() + 60000;
        // Id 11 is the one the notification and its alarm are looked up by below.
        services.scheduleNotification(when, 0, 11, 5, "daily", "Bonus", "ticker", "Come back", "cancel", "mpdaa_icon", "bonus=1");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(when, alarm.triggerAtTime);
        assertTrue(shadowOf(alarm.operation).isImmutable()); // targetSdk 35 (S+) needs a mutability flag
        // Sending the alarm's operation stands in for the alarm firing.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(11);
        assertEquals("Bonus", shadowOf(shown).getContentTitle());
        assertEquals("daily", shown.getChannelId());
        assertTrue(shadowOf(shown.contentIntent).isImmutable());
        assertTrue(services.areAppNotificationsEnabled());

        services.cancelNotification(11);
        assertNull(alarms.getNextScheduledAlarm());
        Intent alarmIntent = new Intent(activity, SFLAlarmReceiver.class); // cancel's pending intent is immutable too
        // FLAG_NO_CREATE returns null when no matching pending intent exists, so null shows cancel
        // removed the one for request code 11.
        assertNull(PendingIntent.getBroadcast(activity, 11, alarmIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));
        services.clearAllNotifications();
        assertEquals(0, shadowOf(manager).size());
        services.deleteNotificationChannel("daily");
        assertNull(manager.getNotificationChannel("daily"));
    }

    @Test
    public void databaseQueryReadsTheGamesDatabase() {
        SQLiteDatabase db = activity.openOrCreateDatabase("game.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE scores (level INTEGER, stars INTEGER)");
        db.execSQL("INSERT INTO scores VALUES (1, 3), (2, 1)");
        db.setVersion(7);
        db.close();

        // Every value is followed by a space, row after row: rows (1, 3) and (2, 1) give "1 3 2 1
        // ".
        assertEquals("1 3 2 1 ", SFLDatabaseQuery.GetDatabaseQueryData("game.db", "SELECT level, stars FROM scores ORDER BY level"));
        // A failing query returns an empty string instead of throwing.
        assertEquals("", SFLDatabaseQuery.GetDatabaseQueryData("game.db", "SELECT * FROM missing"));
        db = activity.openOrCreateDatabase("game.db", Context.MODE_PRIVATE, null);
        // The query must leave the database's schema version untouched.
        assertEquals(7, db.getVersion());
        db.close();
        assertEquals("", SFLDatabaseQuery.GetDatabaseQueryData("nogame.db", "SELECT 1"));
        // Querying an absent database must not create its file.
        assertFalse(activity.getDatabasePath("nogame.db").exists());

        SFLDatabaseQuery.DeleteDatabase("game.db");
        assertFalse(activity.getDatabasePath("game.db").exists());
    }

    @Test
    public void adParamsLiteReadsTheParamsFromTheServer() throws Exception {
        StubAdServer server = new StubAdServer(new File("src/test/resources/stubads")).start();
        final boolean[] ready = new boolean[1];
        SFLAdParamsLite lite = new SFLAdParamsLite(server.httpUrl("/adparams/lite.json"), () -> ready[0] = true);
        // Waits up to 60 s for the ready callback, idling the main looper so it can run.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && !ready[0]; ) { ShadowLooper.idleMainLooper(); Thread.sleep(25); }
        // The reads below happen after the server stops, so they must use values already fetched.
        server.stop();
        assertTrue(ready[0]);
        assertEquals("howdy", lite.GetAdParamLiteString("greeting", "none"));
        assertEquals("none", lite.GetAdParamLiteString("missing", "none"));
        assertEquals(12, lite.GetAdParamLiteInt("levels", 0));
        assertTrue(lite.GetAdParamLiteBool("sale", false));
        assertEquals("{\"arraydata\":[\"small\",\"large\"]}", lite.GetAdParamLiteArray("packs", ""));
    }

    @Test
    public void processKillerFinishesActivitiesAfterTheAppStaysPaused() {
        // A 2 s limit. 1 s paused is not enough. Resuming resets the count, so even 5 s resumed
        // does not finish. A fresh 3 s pause exceeds 2 s and finishes.
        new SFLProcessKiller(activity, 2, true);
        controller.pause();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(activity.isFinishing());
        controller.resume();
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(activity.isFinishing());
        controller.pause();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void utilsAnswerTheGamesQueries() {
        assertEquals(2, SFLUtils.GetUserCountryCode(true).length());
        assertFalse(SFLUtils.GetUserAgentString().isEmpty());
        // Robolectric grants no runtime permission until granted explicitly.
        assertFalse(SFLUtils.HasPermission(android.Manifest.permission.CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        assertTrue(SFLUtils.HasPermission(android.Manifest.permission.CAMERA));
        assertEquals(activity.getApplicationInfo().targetSdkVersion, SFLUtils.GetTargetSDKVersion());
        assertEquals(1024, SFLUtils.RoundUpToNextPowerOf2(700));
        // 3000 / 4 = 750 fits in 1024, while 3000 / 2 = 1500 does not.
        assertEquals(4, SFLUtils.GetResampleFactor(3000, 1024));
        // A non-ASCII character must survive the encode and decode round trip.
        assertEquals("héllo", SFLUtils.DecodeStringFromUnity(SFLUtils.EncodeStringForUnity("héllo")));
        assertFalse(SFLUtils.IsDontKeepActivitiesOn());
        assertFalse(SFLUtils.isDeviceGo());
        assertFalse(SFLUtils.IsSoftNavigationBar());
        assertFalse(SFLUtils.IsRunningOnChromeOS());
        // The Amazon advertising ID is read from the "advertising_id" secure setting.
        android.provider.Settings.Secure.putString(activity.getContentResolver(), "advertising_id", "amzn-1");
        assertEquals("amzn-1", SFLUtils.GetAmazonAdvertisingID());
        assertFalse(SFLUtils.GetAmazonLimitAdTrackingPreference());

        SFLUtils.GetSharedPreferences("game").edit().putString("name", "Ace").commit();
        // The sanitized getter returns the stored value in the encoded form.
        assertEquals(SFLUtils.EncodeStringForUnity("Ace"), SFLUtils.GetSharedPreferencesStringSanitized("game", "name"));
        SFLUtils.ClearSharedPreferences("game");
        // After clearing, a missing key yields null.
        assertNull(SFLUtils.GetSharedPreferencesStringSanitized("game", "name"));

        SFLUtils.OpenAppSettingsPage();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
        try {
            // The crash may be thrown directly or by work posted to the main looper, so the looper
            // is idled inside the try.
            SFLUtils.DebugCrashApp();
            ShadowLooper.idleMainLooper();
            fail("expected the debug crash");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }
}
