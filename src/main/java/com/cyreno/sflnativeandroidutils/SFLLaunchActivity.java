/*
 * Unity player activity that hands deep-link URIs to the Unity object "GameManager". The launch
 * URI can be polled, and URIs from later intents are pushed as "LaunchURL" messages. On Android P
 * and later it also stores window insets in SFLUtils and forwards their text to Unity.
 */
package com.cyreno.sflnativeandroidutils;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class SFLLaunchActivity extends UnityPlayerActivity
{
    public static String GetLaunchURL()
    {
        // This uses the activity that SFLUtils reports, not necessarily this one. Because
        // onNewIntent never calls setIntent, getIntent keeps returning the launching intent. A
        // missing URI gives "".
        Uri data = SFLUtils.GetCurrActivity().getIntent().getData();
        if (data == null) { return ""; }
        return data.toString();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        Uri data = intent.getData();
        if (data != null)
        {
            // Send a message to Unity
            UnityPlayer.UnitySendMessage("GameManager", "LaunchURL", data.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The insets listener is installed only on API level 28 or higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            View view = findViewById(android.R.id.content);
            if (view != null)
            {
                view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
                {
                    @Override
                    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets)
                    {
                        SFLUtils.currentWindowInsets = insets;
                        UnityPlayer.UnitySendMessage("GameManager", "AndroidWindowInsetsChanged", insets.toString());
                        // Insets are returned unchanged, so the view's normal inset handling
                        // continues. Unity receives only their toString text.
                        return insets;
                    }
                });
            }
        }
    }
}
