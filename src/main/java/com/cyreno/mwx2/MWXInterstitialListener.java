package com.cyreno.mwx2;

/**
 * Listener interface to receive events triggered by the mNectar interstitial ad
 * 
 * 
 */
public interface MWXInterstitialListener
{
    /**
     * Called after interstitialView ad has successfully loaded
     * 
     * @param interstitial
     *            MWXInterstitial instance which triggered the call
     */
    public void onInterstitialLoaded(MWXInterstitial interstitial);

    /**
     * 
     * Called upon mNectar AdServer request error
     * 
     * @param interstitial
     *            MWXInterstitial instance which triggered the call
     */
    public void onInterstitialFailed(MWXInterstitial interstitial);

    /**
     * Called after Dismissing interstitial ad
     * 
     * @param interstitial
     *            MWXInterstitial instance which triggered the call
     */
    public void onInterstitialDismissed(MWXInterstitial interstitial);

    /**
     * Called after the interstitial ad is clicked.
     *
     * @param interstitial
     *            MWXInterstitial instance which triggered the call
     */
    public void onInterstitialClicked(MWXInterstitial interstitial);

	/**
	 * Called after the interstitial ad is shown
	 *
	 * @param interstitial
	 *            MWXInterstitial instance which triggered the call
	 */
	public void onInterstitialShow(MWXInterstitial interstitial);

    /**
     * Separate from onInterstitialShow; implementers must provide both.
     */
    public void onInterstitialShown(MWXInterstitial interstitial);

    /**
     * Receives the payload and placement rather than the interstitial; they match the parameters
     * of loadFANPayload.
     */
    public void interstitialHasFANPayload(String payload, String placement);
}
