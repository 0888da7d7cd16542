package com.cyreno.mwx2;

import android.util.SparseArray;

/**
 * Location settings supported by mNectar server.
 *
 */
public enum LocationSetting
{
	/**
	 * Geolocation is present and enabled
	 */
	NORMAL(LocationSetting.MNECTAR_LOCATION_SETTING_NORMAL),

	/**
	 * Geolocation is present and enabled but truncated
	 */
	TRUNCATED(LocationSetting.MNECTAR_LOCATION_SETTING_TRUNCATED),

	/**
	 * Geolocation is either not present or disabled
	 */
	DISABLED(LocationSetting.MNECTAR_LOCATION_SETTING_DISABLED);

	/**
	 * These codes are what valueOf looks up. Each must be distinct, since the sparse array keeps
	 * only the last setting put under a key. The constants above can name these fields before they
	 * are declared only because they are compile-time constants.
	 */
	private static final byte MNECTAR_LOCATION_SETTING_NORMAL = 1;
	private static final byte MNECTAR_LOCATION_SETTING_TRUNCATED = 2;
	private static final byte MNECTAR_LOCATION_SETTING_DISABLED = 3;

	private static final SparseArray<LocationSetting> MNECTAR_LOCATION_SETTING_SPARSE_ARRAY = new SparseArray<LocationSetting>();
	static
	{
		// This runs after every constant's constructor, so each getValue() here already returns
		// its code.
		for(LocationSetting setting : LocationSetting.values())
		{
			MNECTAR_LOCATION_SETTING_SPARSE_ARRAY.put(setting.getValue(), setting);
		}
	}

	/**
	 * 
	 * Create new instance of {@link LocationSetting} of given value
	 * @param value
	 * 				byte representing the enumeration
	 */
	private LocationSetting(byte value)
	{
		setValue(value);
	}

	/**
	 * Enumeration value
	 */
	private byte value;

	/**
	 * 
	 * Get {@link LocationSetting} enumeration value
	 * @return {@link LocationSetting} enumeration value
	 */
	public byte getValue()
	{
		return this.value;
	}

	/**
	 * 
	 * Set {@link LocationSetting} enumeration value
	 * @param value
	 * 				{@link LocationSetting} enumeration value
	 */
	private void setValue(byte value)
	{
		this.value = value;
	}

	/**
	 * 
	 * Get enumeration of {@link LocationSetting} from value
	 * @param value
	 * 				{@link LocationSetting} enumeration value
	 * @return {@link LocationSetting} enumeration.  If value is invalid, null is returned
	 */
	public static LocationSetting valueOf(byte value)
	{
		// Any byte other than the three codes, such as 0, gives null.
		return MNECTAR_LOCATION_SETTING_SPARSE_ARRAY.get(value);
	}
}
