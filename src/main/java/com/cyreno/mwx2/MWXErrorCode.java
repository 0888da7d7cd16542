package com.cyreno.mwx2;

import android.util.SparseArray;

/**
 * Enumeration of possible errors accompanying those triggered from interstitialFailed API
 * 
 */

public enum MWXErrorCode
{
	/**
	 * Indicates mNectar AdServer response was a no-fill
	 */
	NO_FILL(MWXErrorCode.MNECTAR_ERROR_CODE_NO_FILL, MWXErrorCode.MNECTAR_ERROR_CODE_NO_FILL_DESCRIPTION),
	/**
	 *Indicates mNectar AdServer encountered a server error
	 */
	SERVER_ERROR(MWXErrorCode.MNECTAR_ERROR_CODE_SERVER_ERROR, MWXErrorCode.MNECTAR_ERROR_CODE_SERVER_ERROR_DESCRIPTION),
	/**
	 * Indicates the mNectar SDK Application encountered an internal error
	 */
	INTERNAL_ERROR(MWXErrorCode.MNECTAR_INTERNAL_ERROR_INTERNAL_ERROR, MWXErrorCode.MNECTAR_INTERNAL_ERROR_INTERNAL_ERROR_DESCRIPTION),
	/**
	 * Indicates the ad request was cancelled
	 */
	CANCELLED(MWXErrorCode.MNECTAR_ERROR_CODE_CANCELLED, MWXErrorCode.MNECTAR_ERROR_CODE_CANCELLED_DESCRIPTION);

	private static final byte MNECTAR_ERROR_CODE_NO_FILL = 1;
	private static final String MNECTAR_ERROR_CODE_NO_FILL_DESCRIPTION = "No ad found.";
	private static final byte MNECTAR_ERROR_CODE_SERVER_ERROR = 2;
	private static final String MNECTAR_ERROR_CODE_SERVER_ERROR_DESCRIPTION = "Unable to connect to mNectar AdServer.";
	private static final byte MNECTAR_INTERNAL_ERROR_INTERNAL_ERROR = 3;
	private static final String MNECTAR_INTERNAL_ERROR_INTERNAL_ERROR_DESCRIPTION = "Unable to serve ad due to invalid internal state.";
	private static final byte MNECTAR_ERROR_CODE_CANCELLED = 4;
	private static final String MNECTAR_ERROR_CODE_CANCELLED_DESCRIPTION = "Ad request was cancelled.";

	private static final SparseArray<MWXErrorCode> MNECTAR_ERROR_CODE_SPARSE_ARRAY = new SparseArray<MWXErrorCode>();
	static
	{
		for(MWXErrorCode errorCode : values())
		{
			MNECTAR_ERROR_CODE_SPARSE_ARRAY.put(errorCode.getValue(), errorCode);
		}
	}

	/**
	 * 
	 * Create new instance of {@link MWXErrorCode} of given value and description
	 * @param value
	 * 				byte representing the enumeration
	 * @param description
	 * 				description of the error
	 */
	private MWXErrorCode(byte value, String description)
	{
		setValue(value);
		setDescription(description);
	}

	/**
	 * Enumeration value
	 */
	private byte value;

	/**
	 * Enumeration description
	 */
	private String description;

	/**
	 * 
	 * Get {@link MWXErrorCode} enumeration value
	 * @return {@link MWXErrorCode} enumeration value
	 */
	public byte getValue()
	{
		return this.value;
	}

	/**
	 * 
	 * Set {@link MWXErrorCode} enumeration value
	 * @param value
	 * 				{@link MWXErrorCode} enumeration value
	 */
	private void setValue(byte value)
	{
		this.value = value;
	}

	/**
	 * 
	 * Get {@link MWXErrorCode} enumeration description
	 * @return {@link MWXErrorCode} enumeration description
	 */
	public String getDescription()
	{
		return this.description;
	}

	/**
	 * 
	 * Set {@link MWXErrorCode} enumeration description
	 * @param description
	 * 				{@link MWXErrorCode} enumeration description
	 */
	private void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * 
	 * Get enumeration of {@link MWXErrorCode} from value
	 * @param value
	 * 				{@link MWXErrorCode} enumeration value
	 * @return {@link MWXErrorCode} enumeration.  If value is invalid, null is returned
	 */
	public static MWXErrorCode valueOf(byte value)
	{
		return MNECTAR_ERROR_CODE_SPARSE_ARRAY.get(value);
	}
}
