/*
 * Static helpers for a Unity app, all using UnityPlayer.currentActivity as their context. They
 * look up the country, the user agent, permissions, the target SDK and device traits such as
 * Chrome OS, low-RAM devices, navigation bars and the always-finish-activities setting. They also
 * open settings screens, read, write and clear SharedPreferences, and pass strings to and from
 * Unity as Base64 of UTF-8 bytes. A few helpers return early when there is no current activity;
 * the others dereference it directly.
 */
package com.cyreno.sflnativeandroidutils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.util.Locale;

public class SFLUtils {
    private static final String TAG = "SFLUtils";

    /**
     * This returns the same object as GetCurrActivity, typed as a Context; it is null until Unity
     * has set a current activity.
     */
    public static Context GetContext() {
        return UnityPlayer.currentActivity;
    }

    public static Activity GetCurrActivity(){
        return UnityPlayer.currentActivity;
    }

    public static String GetUserCountryCode() {
        return GetUserCountryCode(false);
    }

    /**
     * Tries sources in order: SIM country, then network country on phones that are not CDMA, then
     * the default locale. Only two-letter telephony values are accepted, and they are upper-cased.
     * Any exception on the telephony path, including a null context, falls through to the locale,
     * whose country may be an empty string.
     */
    public static String GetUserCountryCode(boolean forceSkipSIMLookup) {
        String countryOut = null;

        try {
            if (!forceSkipSIMLookup) {
                // Try to get the country from the SIM card first.
                TelephonyManager telephonyManager = (TelephonyManager) GetContext().getSystemService(Context.TELEPHONY_SERVICE);

                // See if the SIM country is known and is a two letter code.
                String simCountryIso = telephonyManager.getSimCountryIso();

                if (simCountryIso != null && simCountryIso.length() == 2) {
                    return simCountryIso.toUpperCase(Locale.US);
                }

                if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    // If this is not a CDMA phone type, we can try asking the carrier for the country code.
                    String networkCountryIso = telephonyManager.getNetworkCountryIso();

                    if (networkCountryIso != null && networkCountryIso.length() == 2) {
                        return networkCountryIso.toUpperCase(Locale.US);
                    }
                }
            }
        }
        catch (Throwable ex) {
            // If there was a problem getting this value, just catching the exception and moving on.
        }

        // Fall back on the device's locale. Note that getCountry returns a two-letter country code such as "US".
        countryOut = Locale.getDefault().getCountry();
        if (countryOut != null) countryOut = countryOut.toUpperCase(Locale.US);

        return countryOut;
    }

    public static String GetUserAgentString() {
        Context context = GetContext();

        // Below API 17 there is no getDefaultUserAgent, so this calls a hidden WebSettings
        // constructor through reflection. If that fails, it builds a real WebView and reads its
        // settings.
        if (Build.VERSION.SDK_INT >= 17) {
            return GetUserAgentString(context);
        } else {
            try {
                Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
                constructor.setAccessible(true);

                try {
                    WebSettings settings = constructor.newInstance(context, null);
                    return settings.getUserAgentString();
                } finally {
                    // Runs whether or not newInstance throws, so the constructor's accessibility
                    // is always restored.
                    constructor.setAccessible(false);
                }
            } catch (Exception e) {
                return new WebView(context).getSettings().getUserAgentString();
            }
        }
    }

    @TargetApi(17)
    public static String GetUserAgentString(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }

    public static void OpenAppSettingsPage() {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a URI of the form package:<name> so the details screen opens for this app.
        i.setData(Uri.fromParts("package", GetContext().getPackageName(), null));
        GetContext().startActivity(i);
    }

    public static void OpenAppNotificationsPage() {
    	// Below API 22 the request goes to the general app details page instead.
    	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ) {
            Activity activity = GetCurrActivity();
            Intent intent = new Intent();

            // API 26 and above take the package through the official extra. The branch below
            // instead supplies the plain "app_package" and "app_uid" keys that the older
            // notification screen reads.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) { // Oreo and above
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Lollipop through Nougat
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", activity.getPackageName());
                intent.putExtra("app_uid", activity.getApplicationInfo().uid);
            }
            else {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
            }

            activity.startActivity(intent);
        }
        else {
            OpenAppSettingsPage();
        }
    }

    /**
     * Returns false when there is no current activity. From API 23 the runtime grant is checked;
     * below that, the install-time grant is read from PackageManager.
     */
    public static boolean HasPermission( String permissionName ){
        if ( GetContext() == null ){
            return false;
        }
        
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return ( ActivityCompat.checkSelfPermission( SFLUtils.GetContext(), permissionName ) == PackageManager.PERMISSION_GRANTED );
        }
        else {
            return ( GetContext().getPackageManager().checkPermission( permissionName, GetContext().getPackageName() ) == PackageManager.PERMISSION_GRANTED );
        }
    }

    public static boolean ShouldAskForPermission( String permissionName ){
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && GetContext() != null ) {
            // Returns the platform's rationale flag. It is false below API 23 or when there is no
            // current activity.
            return GetCurrActivity().shouldShowRequestPermissionRationale(permissionName);
        }

        return false;
    }

    public static int GetTargetSDKVersion(){
        // Starts as the device's own SDK level, which is what is returned if the package lookup
        // fails.
        int targetSDKVersion = Build.VERSION.SDK_INT;
        
        try{
            ApplicationInfo info = GetContext().getPackageManager().getPackageInfo( GetContext().getPackageName(), 0 ).applicationInfo;
            targetSDKVersion = info.targetSdkVersion;
        } catch( PackageManager.NameNotFoundException e ){
            Log.e( TAG, e.toString() );
        }

        return targetSDKVersion;
    }

    public static int RoundUpToNextPowerOf2(int iValue) {
        // For example, 100 gives log2 of about 6.64, which rounds up to 7 and returns 128. An
        // input of 1 gives 1. Zero and negative inputs also give 1, because the infinite or NaN
        // logarithm casts to an int whose low five bits are zero.
        return 1 << (int)Math.ceil(Math.log(iValue)/Math.log(2));
    }

    // Return how much we need to resample origWidthAndHeight by such that it is at or smaller than maxWidthAndHeight.
    public static int GetResampleFactor(int origWidthAndHeight, int maxWidthAndHeight) {
        int resampleFactor = 1;

        int curWidthAndHeight = origWidthAndHeight;
        // For example, 1000 with a maximum of 256 halves to 500 and then 250, returning 4. The
        // zero check ends the loop once halving reaches zero, such as when the maximum is
        // negative.
        while (curWidthAndHeight > maxWidthAndHeight && curWidthAndHeight != 0) {
            curWidthAndHeight /= 2;
            resampleFactor *= 2;
        }

        return resampleFactor;
    }

    public static String DecodeStringFromUnity( String base64EncodeString ) {
        String DecodedString = "";

        try
        {
            // Flag 0 is Base64.DEFAULT. Any failure is logged along with the input, and the method
            // returns an empty string.
            byte[] data = Base64.decode( base64EncodeString, 0 );
            DecodedString = new String( data, "UTF8" );
        }
        catch( Exception ex )
        {
            Log.e( TAG, "Exception while decoding string from Unity: " + base64EncodeString, ex );
        }

        return DecodedString;
    }

    public static String EncodeStringForUnity( String decodeString ) {
        String EncodedString = "";

        try
        {
            byte[] data = decodeString.getBytes( "UTF8" );
            // DEFAULT wraps the output with line breaks every 76 characters and ends it with a
            // newline. Failure, including a null input, returns an empty string.
            EncodedString = Base64.encodeToString( data, 0 );
        }
        catch( Exception ex )
        {
            Log.e( TAG, "Exception while encoding string for Unity: " + decodeString, ex );
        }

        return EncodedString;
    }

    public static boolean IsDontKeepActivitiesOn() {
        // Reads 0 when the setting is absent, and only a value of exactly 1 counts as on.
        int isDontKeep = ( android.os.Build.VERSION.SDK_INT >= 17 ) ? Settings.System.getInt( GetContext().getApplicationContext().getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0 ) :
            Settings.System.getInt( GetContext().getApplicationContext().getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0 );

        return ( isDontKeep == 1 );
    }

    public static boolean isDeviceGo() {
        boolean result = false;

        // The low-RAM feature flag is only checked from API 27; older devices always report false.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            result = GetContext().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_RAM_LOW);
        }

        return result;
    }

    public static void OpenDeveloperOptionsScreen() {
        Intent intent = new Intent( Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS );
        // Keeps the developer settings screen out of the back stack once the user leaves it.
        intent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );
        GetContext().startActivity( intent );
    }

    /**
     * Returns null when there is no current activity, so callers must check before using it.
     */
    public static SharedPreferences GetSharedPreferences( String sharedPreferenceKey ) {
        if ( GetContext() == null ) {
            return null;
        }

        return GetContext().getSharedPreferences( sharedPreferenceKey, Context.MODE_PRIVATE );
    }

    public static void ClearSharedPreferences( String sharedPreferenceFileName ) {
        if ( GetContext() == null ) {
            return;
        }

        // commit writes synchronously, unlike the apply used when setting values below.
        GetContext().getSharedPreferences( sharedPreferenceFileName, Context.MODE_PRIVATE ).edit().clear().commit();
    }

    public static void ClearDefaultSharedPreferences ( ) {
        if ( GetContext() == null ) {
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( GetContext() );
        sharedPreferences.edit().clear().commit();
    }

    /**
     * Returns the stored value as Base64 for Unity. It is null when the key is missing or there is
     * no current activity.
     */
    public static String GetSharedPreferencesStringSanitized( String sharedPreferenceFileName, String preferenceKey ) {
        String returnPreference = null;

        SharedPreferences sharedPreferences = GetSharedPreferences( sharedPreferenceFileName );
        if ( sharedPreferences != null ) {
            returnPreference = sharedPreferences.getString( preferenceKey, null );
        }

        if ( returnPreference != null ) {
            returnPreference = EncodeStringForUnity( returnPreference );
        }

        return returnPreference;
    }

    public static void SetDefaultSharedPreferencesString( String inPreferenceKey, String value ) {
        if ( GetContext() == null ) {
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( GetContext() );
        sharedPreferences.edit().putString( inPreferenceKey, value ).apply();
    }

    // This is not perfect, but this method should return true if there is a virtual navigation bar on the bottom of the screen.
    public static boolean IsSoftNavigationBar() {
        if ( Build.VERSION.SDK_INT < 17 ) {
            // getRealSize is only supported starting at SDK 17.
            return false;
        }

        // If an exception leaves both points at 0,0, the comparison below is false and no bar is
        // reported.
        boolean hasNavBar = false;

        Point realSize = new Point();
        Point screenSize = new Point();

        try {
            WindowManager wm = (WindowManager) GetContext().getSystemService( Context.WINDOW_SERVICE );
            Display display = wm.getDefaultDisplay();
            display.getSize( screenSize );
            display.getRealSize( realSize );
        }
        catch ( Throwable ex ) {
            Log.e( TAG, "Exception checking for navigation bar", ex );
        }

        // getSize leaves out system decorations and getRealSize does not. For example, 1080x2214
        // against a real 1080x2340 returns true.
        if ( screenSize.x < realSize.x || screenSize.y < realSize.y ) {
            hasNavBar = true;
        }

        return hasNavBar;
    }

    public static boolean IsRunningOnChromeOS() {
        try {
            //first test official ARC /ChromeOS
            if (GetContext().getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) {
                return true;
            }
            //fallback 1: device name follows the ARC 'cheets' naming
            if (Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+")) {
                return true;
            }
            //fallback 2: test the presence of the pc feature from PackageManager
            if (GetContext().getPackageManager().hasSystemFeature("android.hardware.type.pc")) {
                return true;
            }
        }
        catch (Exception ex) {
            Log.e( TAG, "Error checking from Chrome OS", ex );
        }
        return false;
    }

    public static String GetAmazonAdvertisingID() {
        try {
            // Returns null when the setting is absent or any error occurs.
            return Settings.Secure.getString( GetContext().getApplicationContext().getContentResolver(), "advertising_id" );
        }
        catch (Throwable ex) { }
        return null;
    }

    public static boolean GetAmazonLimitAdTrackingPreference() {
        try {
            // A missing setting throws SettingNotFoundException, which maps to false. Any other
            // exception is not caught here.
            return Settings.Secure.getInt( GetContext().getApplicationContext().getContentResolver(), "limit_ad_tracking" ) != 0;
        }
        catch (Settings.SettingNotFoundException e) { return false; }
    }

    public static void DebugCrashApp() {

        Log.e( TAG, "DebugCrashApp() called on Android." );

        final Activity activity = GetCurrActivity();

        // Running on the UI thread makes the exception below crash the app's main thread.
        activity.runOnUiThread( new Runnable() { public void run() { DebugCrashAndroidApp(); } } );
    }

    public static void DebugCrashAndroidApp() {

        Log.e( TAG, "DebugCrashAndroidApp() called. Forcing an index out of bounds crash." );

        int[] temp = new int[1];
        // Index 100 of a one-element array throws ArrayIndexOutOfBoundsException, so the log on
        // the next line never runs.
        int value = temp[100];
        Log.e( TAG, "Index out of bounds crash: " + value );
    }

    /**
     * The code here only assigns this cache while it is null, so the first insets read are kept.
     */
    public static WindowInsets currentWindowInsets = null;

    // Returns the root window insets as a string, or null below Android P.
    public static String GetWindowInsets()
    {
        int getWindowInsetsMinSDK = Build.VERSION_CODES.P;
        // Returns null below API 28.
        if (Build.VERSION.SDK_INT < getWindowInsetsMinSDK){
            return null;
        }

        if (SFLUtils.currentWindowInsets == null)  {
            Window win = SFLUtils.GetCurrActivity().getWindow();
            View decorView = win.getDecorView();
            // A null result here leaves the cache empty, so the next call tries again.
            SFLUtils.currentWindowInsets = decorView.getRootWindowInsets();
        }

        if (SFLUtils.currentWindowInsets == null) {
            // Empty string rather than null when no insets are available.
            return "";
        }
        else {
            // Returns the platform's toString text for the insets, not a structured format.
            return SFLUtils.currentWindowInsets.toString();
        }
    }
}
