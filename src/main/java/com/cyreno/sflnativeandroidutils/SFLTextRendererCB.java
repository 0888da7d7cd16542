/*
 * Callback pair: one packs rectangles into results, the other receives the finished atlas.
 */
package com.cyreno.sflnativeandroidutils;

public interface SFLTextRendererCB {
    abstract SFLTexturePackerResults PackRectangles( SFLPackedTextureArguments args );
    abstract void OnNativeTextRendered( SFLTextRenderAtlas textAtlas );
}
