// Stand-in for Facebook Audience Network's AdSize (com.facebook.ads): the banner sizes (full width, 50 or 90 dp high).
package com.facebook.ads;

/**
 * Only two sizes and no getWidth or getHeight, unlike Audience Network's AdSize.
 */
public final class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(-1, 50);
    public static final AdSize BANNER_HEIGHT_90 = new AdSize(-1, 90);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
