package com.cyreno.mwx2.internal;

import android.telephony.TelephonyManager;
import android.util.SparseArray;

public enum NetworkType {

    UNKNOWN((byte) 0),

    ETHERNET((byte) 1),

    WIFI((byte) 2),

    MOBILE((byte) 3),

    ;

    private static final byte NETWORK_TYPE_UNKNOWN = (byte) 0;

    private static final byte NETWORK_TYPE_ETHERNET = (byte) 1;

    private static final byte NETWORK_TYPE_WIFI = (byte) 2;

    private static final byte NETWORK_TYPE_MOBILE = (byte) 3;

    private static final SparseArray<NetworkType> buffer = new SparseArray<NetworkType>();
    static {
        for (NetworkType type : NetworkType.values()) {
            buffer.put(type.getValue(), type);
        }
    }

    private byte value;

    NetworkType(byte value) {
        this.setValue(value);
    }

    public static NetworkType toNetworkType(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return NetworkType.MOBILE;
            default:
                return NetworkType.WIFI;
        }
    }

    public byte getValue() {
        return this.value;
    }

    private void setValue(byte value) {
        this.value = value;
    }

    public static NetworkType valueOf(byte value) {
        return buffer.get(value);
    }
}
