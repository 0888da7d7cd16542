/*
 * Describes a packing outcome: overall size, per-rectangle position and size arrays, and a
 * normalization step.
 */
package com.cyreno.sflnativeandroidutils;

public interface SFLTexturePackerResults {
    public int GetHeight();
    public int GetWidth();
    public float[] GetPackedTextureX();
    public float[] GetPackedTextureY();
    public float[] GetPackedTextureWidth();
    public float[] GetPackedTextureHeight();
    public void NormalizePackedRects();
}
