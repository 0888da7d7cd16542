/*
 * Maps MRAID button positions between a byte code and a hyphenated string identifier, such as 4
 * and "top-center". Each constant carries both keys, and a static block indexes every constant by
 * each one, so valueOf(byte) and forValue(String) are single lookups that return null for an
 * unknown key.
 */
package com.cyreno.mwx2.internal.mraid;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

public enum MraidButtonPosition{
    BOTTOM_CENTER ((byte) 1, "bottom-center"),
    BOTTOM_LEFT  ((byte) 2, "bottom-left"),
    BOTTOM_RIGHT ((byte) 3, "bottom-right"),
    TOP_CENTER((byte) 4, "top-center"),
    TOP_LEFT((byte) 5, "top-left"),
    TOP_RIGHT((byte) 6, "top-right");

    private static final byte MRAID_BUTTON_POSITION_BOTTOM_CENTER= 1;
    private static final byte MRAID_BUTTON_POSITION_BOTTOM_LEFT = 2;
    private static final byte MRAID_BUTTON_POSITION_BOTTOM_RIGHT = 3;
    private static final byte MRAID_BUTTON_POSITION_TOP_CENTER    = 4;
    private static final byte MRAID_BUTTON_POSITION_TOP_LEFT    = 5;
    private static final byte MRAID_BUTTON_POSITION_TOP_RIGHT   = 6;

    private static final String MRAID_BUTTON_POSITION_BOTTOM_CENTER_IDENTIFIER = "bottom-center";
    private static final String MRAID_BUTTON_POSITION_BOTTOM_LEFT_IDENTIFIER = "bottom-left";
    private static final String MRAID_BUTTON_POSITION_BOTTOM_RIGHT_IDENTIFIER = "bottom-right";
    private static final String MRAID_BUTTON_POSITION_TOP_CENTER_IDENTIFIER = "top-center";
    private static final String MRAID_BUTTON_POSITION_TOP_LEFT_IDENTIFIER = "top-left";
    private static final String MRAID_BUTTON_POSITION_TOP_RIGHT_IDENTIFIER = "top-right";

    /**
     * Filled once in the static block; each byte code is widened to an int index.
     */
    private static final SparseArray<MraidButtonPosition> MRAID_BUTTON_POSITION_SPARSE_ARRAY = new SparseArray<MraidButtonPosition>();
    private static final Map<String, MraidButtonPosition> MRAID_BUTTON_POSITION_IDENTIFIER_MAP= new HashMap<String, MraidButtonPosition>();

    private byte value;

    private String identifier;

    MraidButtonPosition(final byte value, final String identifier) {
        this.setValue(value);

        this.setIdentifier(identifier);
    }

    static {

        // Enum constants are built before this block runs, so values() already holds all six and
        // both tables are full before any lookup.
        for (final MraidButtonPosition buttonPosition : MraidButtonPosition.values()) {
            MRAID_BUTTON_POSITION_SPARSE_ARRAY.put(buttonPosition.getValue(), buttonPosition);

            MRAID_BUTTON_POSITION_IDENTIFIER_MAP.put(buttonPosition.getIdentifier(), buttonPosition);
        }
    }

    public byte getValue() {
        return value;
    }

    private void setValue(final byte value) {
        this.value = value;
    }

    public String getIdentifier() {
        return identifier;
    }

    private void setIdentifier(final String identifier) {
        this.identifier = identifier;
    }

    /**
     * An overload beside the enum's built-in valueOf(String) that takes the byte code: (byte) 6
     * gives TOP_RIGHT, and (byte) 7 gives null rather than throwing.
     */
    public static MraidButtonPosition valueOf(final byte value) {
        return MRAID_BUTTON_POSITION_SPARSE_ARRAY.get(value);
    }

    /**
     * Exact, case-sensitive match on the identifier: "bottom-left" gives BOTTOM_LEFT, while
     * "Bottom-Left" or null gives null.
     */
    public static MraidButtonPosition forValue(String position) {
        return MRAID_BUTTON_POSITION_IDENTIFIER_MAP.get(position);
    }

}
