/*
 * Gives each kind of device identifier a one-byte code and a text prefix, and keeps a static
 * lookup from code back to constant.
 */
package com.cyreno.mwx2.internal;

import android.util.SparseArray;

public enum DeviceInfoType
{
    IFA(DeviceInfoType.DEVICE_INFO_TYPE_IFA, DeviceInfoType.DEVICE_INFO_TYPE_IFA_IDENTIFIER),
    MOPUB(DeviceInfoType.DEVICE_INFO_TYPE_MOPUB, DeviceInfoType.DEVICE_INFO_TYPE_MOPUB_IDENTIFIER);

    /**
     * These static finals are compile-time constants and are inlined, which lets the enum
     * constants above refer to them before their declarations.
     */
    private static final byte DEVICE_INFO_TYPE_IFA = (byte) 0x01;
    private static final String DEVICE_INFO_TYPE_IFA_IDENTIFIER = "ifa:";

    private static final byte DEVICE_INFO_TYPE_MOPUB = (byte) 0x02;
    private static final String DEVICE_INFO_TYPE_MOPUB_IDENTIFIER = "mopub:";

    private static final SparseArray<DeviceInfoType> DEVICE_INFO_TYPE_SPARSE_ARRAY = new SparseArray<>();
    /**
     * The lookup is filled once from values() when the class initializes. append is cheapest when
     * keys rise, as 1 then 2 do here.
     */
    static
    {
        for (DeviceInfoType deviceInfoType : DeviceInfoType.values())
        {
            DEVICE_INFO_TYPE_SPARSE_ARRAY.append(deviceInfoType.getValue(), deviceInfoType);
        }
    }

    private byte value;
    private String identifier;

    DeviceInfoType(byte value, String identifier)
    {
        setValue(value);
        setIdentifier(identifier);
    }

    public byte getValue()
    {
        return value;
    }

    private void setValue(byte value)
    {
        this.value = value;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    private void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    /**
     * An unknown code returns null, e.g. valueOf((byte) 3). This overloads the enum's built-in
     * valueOf(String) rather than replacing it.
     */
    public static DeviceInfoType valueOf(byte value)
    {
        return DEVICE_INFO_TYPE_SPARSE_ARRAY.get(value);
    }
}
