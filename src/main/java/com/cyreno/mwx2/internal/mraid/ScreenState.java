/*
 * Assigns byte codes 1 to 6 to window and screen settings: the fullscreen flags, the action bars,
 * the title bar and system UI visibility. A static SparseArray provides the reverse lookup from
 * code to constant.
 */
package com.cyreno.mwx2.internal.mraid;

import android.util.SparseArray;

public enum ScreenState {
    FULL_SCREEN_FLAG((byte) 1),
    FORCE_NOT_FULLSCREEN_FLAG((byte) 2),
    ACTION_BAR_ENABLED((byte) 3),
    SUPPORT_ACTION_BAR_ENABLED((byte) 4),
    TITLE_BAR_ENABLED((byte) 5),
    SYSTEM_UI_VISIBILITY((byte) 6);

    private final static byte SCREEN_STATE_FULL_SCREEN_FLAG = 1;
    private final static byte SCREEN_STATE_FORCE_NOT_FULLSCREEN_FLAG = 2;
    private final static byte SCREEN_STATE_ACTION_BAR_ENABLED = 3;
    private final static byte SCREEN_STATE_SUPPORT_ACTION_BAR_ENABLED = 4;
    private final static byte SCREEN_STATE_TITLE_BAR_ENABLED = 5;
    private final static byte SCREEN_STATE_SYSTEM_UI_VISIBILITY = 6;

    private final static SparseArray<ScreenState> SCREEN_STATE_SPARSE_ARRAY = new SparseArray<>();

    private byte value;

    ScreenState(byte value) {
        setValue(value);
    }

    static {
        for (ScreenState screenState : ScreenState.values()) {
            SCREEN_STATE_SPARSE_ARRAY.put(screenState.getValue(), screenState);
        }
    }

    /**
     * Reads the array filled by the static block. Unknown codes such as 0 or 7 return null, while
     * 3 returns ACTION_BAR_ENABLED.
     */
    public static ScreenState valueOf(byte value) {
        return SCREEN_STATE_SPARSE_ARRAY.get(value);
    }

    public byte getValue() {
        return value;
    }

    private void setValue(byte value) {
        this.value = value;
    }
}
