/*
 * Pairs each MRAID placement type with a byte code and a string identifier. The static block
 * indexes the constants by code so that valueOf(byte) can map a code back. Unlike
 * MraidOrientation, there is no lookup by identifier, so the string only goes out through
 * getIdentifier.
 */
package com.cyreno.mwx2.internal.mraid;

import android.util.SparseArray;

public enum MraidPlacementType {
    INLINE((byte) 1, "inline"),
    INTERSTITIAL((byte) 2, "interstitial");

    private final static String MRAID_PLACEMENT_TYPE_INLINE_IDENTIFIER = "inline";
    private final static String MRAID_PLACEMENT_TYPE_INTERSTITIAL_IDENTIFIER = "interstitial";

    private final static byte MRAID_PLACEMENT_TYPE_INLINE = 1;
    private final static byte MRAID_PLACEMENT_TYPE_INTERSTITIAL = 2;

    private final static SparseArray<MraidPlacementType> MRAID_PLACEMENT_TYPE_SPARSE_ARRAY = new SparseArray<>();

    private String identifier;
    private byte value;

    MraidPlacementType(byte value, String identifier) {
        setValue(value);
        setIdentifier(identifier);
    }

    static {
        // The loop runs once when the class loads, after both constants exist.
        for (MraidPlacementType placementType : MraidPlacementType.values()) {
            MRAID_PLACEMENT_TYPE_SPARSE_ARRAY.put(placementType.getValue(), placementType);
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
     * valueOf((byte) 1) gives INLINE and 2 gives INTERSTITIAL; any other code gives null, so
     * callers must handle a missing result.
     */
    public static MraidPlacementType valueOf(byte value) {
        return MRAID_PLACEMENT_TYPE_SPARSE_ARRAY.get(value);
    }
}
