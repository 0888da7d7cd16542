package com.cyreno.mwx2.internal.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class IntentUtil {

    private IntentUtil() {}

    /**
     * @return true for an http or https url
     */
    public static boolean isHttpUrl(String url) {
        String scheme = getScheme(url);
        return "http".equals(scheme) || "https".equals(scheme);
    }

    /**
     * @return true for a url that an app rather than the browser handles (market://, an app's own scheme, ...)
     */
    public static boolean isDeepLinkUrl(String url) {
        String scheme = getScheme(url);
        return scheme != null && !isHttpUrl(url) && !scheme.equals("about") && !scheme.equals("javascript")
                && !scheme.equals("data") && !scheme.equals("blob");
    }

    /**
     * @return true when an installed activity can handle the intent
     */
    public static boolean isIntentPresent(Context context, Intent intent) {
        try {
            return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
        } catch (Throwable t) {
            return false;
        }
    }

    private static String getScheme(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        String scheme = Uri.parse(url).getScheme();
        return scheme == null ? null : scheme.toLowerCase();
    }
}
