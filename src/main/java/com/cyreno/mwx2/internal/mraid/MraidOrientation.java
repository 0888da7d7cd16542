/*
 * Maps each MRAID orientation to a byte code and a string identifier, and back again. The static
 * block fills a SparseArray keyed by the code and a HashMap keyed by the identifier. valueOf(byte)
 * and forValue(String) read these maps and return null for any unknown input.
 */
package com.cyreno.mwx2.internal.mraid;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

public enum MraidOrientation {
    PORTRAIT((byte) 1, "portrait"),
    LANDSCAPE((byte) 2, "landscape"),
    NONE((byte) 3, "none");

    private final static String MRAID_ORIENTATION_PORTRAIT_IDENTIFIER = "portrait";
    private final static String MRAID_ORIENTATION_LANDSCAPE_IDENTIFIER = "landscape";
    private final static String MRAID_ORIENTATION_NONE_IDENTIFIER = "none";

    private final static byte MRAID_ORIENTATION_PORTRAIT = 1;
    private final static byte MRAID_ORIENTATION_LANDSCAPE = 2;
    private final static byte MRAID_ORIENTATION_NONE = 3;

    private final static SparseArray<MraidOrientation> MRAID_ORIENTATION_SPARSE_ARRAY = new SparseArray<>();

    private final static Map<String, MraidOrientation> MRAID_ORIENTATION_IDENTIFIER_MAP = new HashMap<>();

    private String identifier;
    private byte value;

    MraidOrientation(byte value, String identifier) {
        setValue(value);
        setIdentifier(identifier);
    }

    static {
        // Enum static blocks run after all constants are built, so values() is complete here; a
        // repeated code or identifier would overwrite the earlier entry.
        for (MraidOrientation mraidOrientation : MraidOrientation.values()) {
            MRAID_ORIENTATION_SPARSE_ARRAY.put(mraidOrientation.getValue(), mraidOrientation);
            MRAID_ORIENTATION_IDENTIFIER_MAP.put(mraidOrientation.getIdentifier(), mraidOrientation);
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
     * Overloads, rather than replaces, the generated valueOf(String) that takes the constant name;
     * for example valueOf((byte) 2) gives LANDSCAPE and 4 gives null.
     */
    public static MraidOrientation valueOf(byte value) {
        return MRAID_ORIENTATION_SPARSE_ARRAY.get(value);
    }

    /**
     * Matching is exact: "none" gives NONE, while "NONE" gives null.
     */
    public static MraidOrientation forValue(String identifier) {
        return MRAID_ORIENTATION_IDENTIFIER_MAP.get(identifier);
    }
}
