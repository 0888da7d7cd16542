/*
 * Callbacks typed to a controller T: failure, load, and bridge commands that carry a map of string
 * parameters.
 */
package com.cyreno.mwx2.internal.mraid;

import java.util.Map;

public interface MraidListener<T extends MraidViewController> {
    void onFailed(T viewController);

    void onLoaded(T viewController);

    void onBridge(T viewController, String command, Map<String, String> map);
}
