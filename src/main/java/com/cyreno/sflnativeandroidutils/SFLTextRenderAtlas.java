/*
 * Holds a rendered text atlas as a copied pixel array plus four float arrays describing packed
 * rectangles, all exposed through getters for a callback to read.
 */
package com.cyreno.sflnativeandroidutils;

import android.graphics.Bitmap;

public class SFLTextRenderAtlas {
    private float[] packedX;
    private float[] packedY;
    private float[] packedWidths;
    private float[] packedHeights;

    private int atlasHeight;
    private int atlasWidth;

    private int[] atlasColors;

    public SFLTextRenderAtlas( Bitmap bitmap, float[] packedX, float[] packedY, float[] packedWidths, float[] packedHeights ) {
        this.atlasWidth = bitmap.getWidth();
        this.atlasHeight = bitmap.getHeight();

        // One int per pixel, e.g. a 256x128 bitmap gives 32768 entries; with stride equal to
        // width, getPixels fills rows in order, so pixel (x, y) sits at index y * width + x.
        this.atlasColors = new int[ bitmap.getWidth() * bitmap.getHeight() ];
        bitmap.getPixels( this.atlasColors, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight() );

        // The four arrays are stored by reference, so later changes by the caller show through the
        // getters.
        this.packedX = packedX;
        this.packedY = packedY;
        this.packedWidths = packedWidths;
        this.packedHeights = packedHeights;
    }

    public int GetAtlasWidth(){
        return this.atlasWidth;
    }

    public int GetAtlasHeight(){
        return this.atlasHeight;
    }

    public int[] GetAtlasColors(){
        return this.atlasColors;
    }

    public float[] GetPackedX(){
        return this.packedX;
    }

    public float[] GetPackedY(){
        return this.packedY;
    }

    public float[] GetPackedWidths(){
        return this.packedWidths;
    }

    public float[] GetPackedHeights(){
        return this.packedHeights;
    }
}
