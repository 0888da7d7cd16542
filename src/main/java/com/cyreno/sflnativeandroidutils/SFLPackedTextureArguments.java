/*
 * Carries rectangle sizes to a packer: the widths array is stored as packedX and the heights array
 * as packedY, both kept by reference.
 */
package com.cyreno.sflnativeandroidutils;

public class SFLPackedTextureArguments {

    private float[] packedX;
    private float[] packedY;

    public SFLPackedTextureArguments( float[] packedWidths, float[] packedHeights ) {
        this.packedX = packedWidths;
        this.packedY = packedHeights;
    }

    public float[] GetPackedX(){
        return this.packedX;
    }

    public float[] GetPackedY(){
        return this.packedY;
    }
}
