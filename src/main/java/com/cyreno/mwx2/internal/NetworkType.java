/*
 * Maps the platform's ConnectivityManager connection types onto four coarse categories, each with
 * a byte code, and looks a category up again from that code.
 */
package com.cyreno.mwx2.internal;

import android.net.ConnectivityManager;
import android.util.SparseArray;

public enum NetworkType {

    UNKNOWN(NetworkType.NETWORK_TYPE_UNKNOWN),

    ETHERNET(NetworkType.NETWORK_TYPE_ETHERNET),

    WIFI(NetworkType.NETWORK_TYPE_WIFI),

    MOBILE(NetworkType.NETWORK_TYPE_MOBILE),

    ;

    private static final byte NETWORK_TYPE_UNKNOWN = (byte) 0;

    private static final byte NETWORK_TYPE_ETHERNET = (byte) 1;

    private static final byte NETWORK_TYPE_WIFI = (byte) 2;

    private static final byte NETWORK_TYPE_MOBILE = (byte) 3;

    /**
     * Filled once from values() in the static block below, so valueOf(byte) finds each constant by
     * its code; a code with no entry returns null rather than UNKNOWN.
     */
    private static final SparseArray<NetworkType> NETWORK_TYPE_SPARSE_ARRAY = new SparseArray<NetworkType>();
    static {
        for (NetworkType type : NetworkType.values()) {
            NETWORK_TYPE_SPARSE_ARRAY.put(type.getValue(), type);
        }
    }

    private byte value;

    NetworkType(byte value) {
        this.setValue(value);
    }

    /**
     * Every mobile variant (default, DUN, HIPRI, MMS, SUPL) collapses to MOBILE, and any other
     * type, such as Bluetooth or VPN, becomes UNKNOWN.
     */
    public static NetworkType toNetworkType(int networkType) {
        switch (networkType) {
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.ETHERNET;
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return NetworkType.MOBILE;
            default:
                return NetworkType.UNKNOWN;
        }
    }

    public byte getValue() {
        return this.value;
    }

    private void setValue(byte value) {
        this.value = value;
    }

    public static NetworkType valueOf(byte value) {
        return NETWORK_TYPE_SPARSE_ARRAY.get(value);
    }
}
