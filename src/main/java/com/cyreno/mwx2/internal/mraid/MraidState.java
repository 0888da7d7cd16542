/*
 * Maps each MRAID container state to a byte code and a lowercase identifier string. A reverse
 * lookup from code to constant is built once, when the class initializes.
 */
package com.cyreno.mwx2.internal.mraid;

import android.util.SparseArray;

public enum MraidState {
    LOADING((byte) 1, "loading"),
    DEFAULT((byte) 2, "default"),
    EXPANDED((byte) 3, "expanded"),
    RESIZED((byte) 4, "resized"),
    HIDDEN((byte) 5, "hidden");

    private final static String MRAID_STATE_LOADING_IDENTIFIER = "loading";
    private final static String MRAID_STATE_DEFAULT_IDENTIFIER = "default";
    private final static String MRAID_STATE_EXPANDED_IDENTIFIER = "expanded";
    private final static String MRAID_STATE_RESIZED_IDENTIFIER = "resized";
    private final static String MRAID_STATE_HIDDEN_IDENTIFIER = "hidden";

    private final static byte MRAID_STATE_LOADING = 1;
    private final static byte MRAID_STATE_DEFAULT = 2;
    private final static byte MRAID_STATE_EXPANDED = 3;
    private final static byte MRAID_STATE_RESIZED = 4;
    private final static byte MRAID_STATE_HIDDEN = 5;

    /**
     * Filled by the static block below. Java runs that block after all enum constants are
     * constructed, so values() is complete by then.
     */
    private final static SparseArray<MraidState> MRAID_STATE_SPARSE_ARRAY = new SparseArray<>();

    private String identifier;
    private byte value;

    MraidState(byte value, String identifier) {
        setValue(value);
        setIdentifier(identifier);
    }

    static {
        for (MraidState state : MraidState.values()) {
            MRAID_STATE_SPARSE_ARRAY.put(state.getValue(), state);
        }
    }

    public byte getValue() {
        return this.value;
    }

    private void setValue(byte value) {
        this.value = value;
    }

    public String getIdentifier() {
        return identifier;
    }

    private void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Overloads the built-in valueOf(String) with a byte parameter. Codes 1 to 5 map to LOADING
     * through HIDDEN, and any other code, such as 0 or 6, returns null.
     */
    public static MraidState valueOf(byte value) {
        return MRAID_STATE_SPARSE_ARRAY.get(value);
    }
}
