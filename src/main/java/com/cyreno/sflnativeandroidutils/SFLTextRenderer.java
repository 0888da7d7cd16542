/*
 * Draws a batch of Base64-encoded strings into one bitmap atlas. Each string is decoded in place,
 * shortened with an ellipsis to a maximum width, laid out with StaticLayout and measured. The
 * sizes go to the callback's PackRectangles, which returns the atlas size and a position for each
 * rectangle. Each layout is drawn at its position, then the rectangles are normalized. The bitmap
 * and rectangles are returned through OnNativeTextRendered on the same call stack.
 */
package com.cyreno.sflnativeandroidutils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

public class SFLTextRenderer {
    public static void RenderText( String[] strings, float textSizePx, float maxWidthPx, SFLTextRendererCB callback ){
        float[] rectanglePackerWidths = new float[strings.length];
        float[] rectanglePackerHeights = new float[strings.length];

        TextPaint textPaint = new TextPaint( Paint.ANTI_ALIAS_FLAG );
        textPaint.setTextAlign( Paint.Align.LEFT );
        textPaint.setStyle( Paint.Style.FILL );
        textPaint.setColor(Color.BLACK);

        StaticLayout[] staticLayouts = new StaticLayout[strings.length];

        for ( int i = 0; i < strings.length; i++ ) {
            // The decoded text overwrites the caller's array entry. Bad Base64 turns into an empty
            // string.
            strings[ i ] = SFLUtils.DecodeStringFromUnity( strings[ i ] );

            textPaint.setTextSize( textSizePx );

            // The text is cut at the end and given an ellipsis so that its measured width fits
            // within maxWidthPx.
            CharSequence ellipsized = TextUtils.ellipsize( strings[i], textPaint, maxWidthPx, TextUtils.TruncateAt.END );

            // The Builder API needs API 23 or higher, and older devices use the deprecated
            // constructor. Both paths use normal alignment, a spacing multiplier of 1 and no extra
            // padding.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            {
                StaticLayout.Builder staticLayoutBuilder = StaticLayout.Builder.obtain( ellipsized, 0, ellipsized.length(), textPaint, (int) maxWidthPx );
                staticLayoutBuilder.setAlignment(Layout.Alignment.ALIGN_NORMAL);
                staticLayoutBuilder.setIncludePad(false);
                staticLayoutBuilder.setTextDirection(TextDirectionHeuristics.LTR);
                staticLayouts[i] = staticLayoutBuilder.build();
            }
            else
            {
                staticLayouts[i] = new StaticLayout( ellipsized, textPaint, (int)maxWidthPx, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false );
            }

            // Uses the widest drawn line rather than the layout width, which is always maxWidthPx.
            // For example, 80px of text in a 256px layout packs as an 80px-wide rectangle.
            rectanglePackerWidths[i] = staticLayouts[i].getLineWidth(0);
            for ( int line = 1; line < staticLayouts[i].getLineCount(); line++ )
                rectanglePackerWidths[i] = Math.max( rectanglePackerWidths[i], staticLayouts[i].getLineWidth(line) );
            rectanglePackerHeights[i] = staticLayouts[i].getHeight();
        }

        SFLTexturePackerResults packerResults = callback.PackRectangles( new SFLPackedTextureArguments( rectanglePackerWidths, rectanglePackerHeights ) );
        int atlasHeight = packerResults.GetHeight();

        float[] atlasPackedX = packerResults.GetPackedTextureX();
        float[] atlasPackedY = packerResults.GetPackedTextureY();

        // Only the packer decides the atlas size; this code does no rounding of its own.
        Bitmap atlasBitmap = Bitmap.createBitmap( packerResults.GetWidth(), atlasHeight, Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas( atlasBitmap );
        canvas.save();

        // Packed Y is measured up from the bottom edge. Moving to the bottom and then up by y plus
        // height puts each layout's top at atlasHeight - y - h. For example, with an atlas height
        // of 256, y of 0 and h of 20, the layout is drawn from 236 to 256.
        canvas.translate(0, atlasHeight);

        for( int i = 0; i < strings.length; i++ ){
            // Save and restore undo each rectangle's translation, so the next one starts again
            // from the bottom-edge origin.
            canvas.save();
            canvas.translate(atlasPackedX[i], -( atlasPackedY[i] + rectanglePackerHeights[i] ) );
            staticLayouts[i].draw(canvas);
            canvas.restore();
        }

        // Drawing needs the pixel positions, so normalization comes afterwards. The getters are
        // read again so the atlas carries the normalized values.
        packerResults.NormalizePackedRects();

        callback.OnNativeTextRendered( new SFLTextRenderAtlas( atlasBitmap, packerResults.GetPackedTextureX(), packerResults.GetPackedTextureY(), packerResults.GetPackedTextureWidth(), packerResults.GetPackedTextureHeight() ) );
    }
}
