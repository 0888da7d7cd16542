/*
 * Keeps one shared map from an object's identity hash code to the object. A caller can pass a
 * plain int key, such as an Intent extra, and look the object up again. set stores the object and
 * returns its key, get looks it up, and remove drops it.
 */
package com.cyreno.mwx2.internal.mraid;

import android.util.SparseArray;

public class MraidData {

    private SparseArray<Object> map;

    /**
     * The nested holder class keeps the instance from being created until getInstance first
     * touches it.
     */
    static private class Singleton {
        private static final MraidData INSTANCE = new MraidData();
    }

    static MraidData getInstance() {
        return Singleton.INSTANCE;
    }

    private MraidData() {
        map = new SparseArray<>();
    }

    Object get(int key) {
        return map.get(key);
    }

    int set(Object object) {
        int key = System.identityHashCode(object);
        map.put(key, object);
        return key;
    }

    void remove(Object object) {
        int key = System.identityHashCode(object);
        map.remove(key);
    }
}
