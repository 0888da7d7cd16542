/*
 * Callbacks through which an MraidView reports loading, failure, resize, expand, close, link
 * opens, reorientation and JavaScript bridge commands to its controller.
 */
package com.cyreno.mwx2.internal.mraid;

import android.net.Uri;

import java.util.Map;

public interface MraidViewListener {
    void onLoaded(MraidView mraidView);

    void onResize(MraidView mraidView);

    void onExpand(MraidView mraidView, Uri uri);

    void onFailed(MraidView mraidView);

    void onClose(MraidView mraidView);

    void onOpen(MraidView mraidView, Uri url);

    void onReorient(MraidView mraidView);

    void onBridge(MraidView mraidView, String command, Map<String, String> parameters);
}
