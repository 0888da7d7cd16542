// Stand-in for the MWX SDK's (MoPub-derived) com.cyreno.mraid.MraidNativeCommandHandler: whether MRAID storePicture can work here.
package com.cyreno.mraid;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

public class MraidNativeCommandHandler {
    /** True when external storage is mounted and the app may write to it. */
    public static boolean isStorePictureSupported(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
