// Stand-in for the MWX SDK's (MoPub-derived) com.cyreno.common.Preconditions: the argument check the in-tree code uses.
package com.cyreno.common;

public final class Preconditions {
    private Preconditions() {
    }

    public static void checkNotNull(Object reference) {
        if (reference == null) {
            throw new NullPointerException("Object can not be null.");
        }
    }
}
