// Stand-in for Unity Ads' MetaData (com.unity3d.ads.metadata): key/values (e.g. gdpr.consent, privacy.consent) set, then committed to the SDK.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private static final Map<String, Object> committed = new HashMap<String, Object>();

    private final Map<String, Object> values = new HashMap<String, Object>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    /**
     * Unlike Unity Ads, commit here only copies into a static map.
     */
    public void commit() {
        synchronized (committed) {
            committed.putAll(values);
        }
    }
}
