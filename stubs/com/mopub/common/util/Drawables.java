// Stand-in for the MoPub SDK's com.mopub.common.util.Drawables: the SDK's bundled images.
package com.mopub.common.util;

import android.graphics.Bitmap;

public enum Drawables {
    /** A solid 40x40 placeholder for the SDK's bundled privacy (AdChoices) icon. */
    NATIVE_PRIVACY_INFORMATION_ICON(40, 40);

    private final int width;
    private final int height;
    private Bitmap bitmap;

    Drawables(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Bitmap getBitmap() {
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFF7E57C2);
        }
        return bitmap;
    }
}
