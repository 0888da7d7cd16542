package com.cyreno.mwx2;

/**
 * Listener interface to receive events triggered by the mNectar banner ad
 * 
 * 
 */
public interface MWXBannerListener
{
	/**
	 * Called to notify listener that banner ad has successfully loaded
	 * 
	 * @param bannerView
	 *            MWXBanner instance which triggered the call.
	 */
	public void onBannerLoaded(MWXBanner bannerView);

	/**
	 * 
	 * Called to notify listener upon banner ad failure
	 * 
	 * @param bannerView
	 *            MWXBanner instance which triggered the call.
	 */
	public void onBannerFailed(MWXBanner bannerView);

	/**
	 * Called to notify listener that banner ad was collapsed
	 * 
	 * @param bannerView
	 *            MWXBanner instance which triggered the call.
	 */
	public void onBannerCollapsed(MWXBanner bannerView);

	/**
	 * Called to notify listener that banner ad was expanded
	 * 
	 * @param bannerView
	 *            MWXBanner instance which triggered the call.
	 */
	public void onBannerExpanded(MWXBanner bannerView);

	/**
	 * Called to notify listener if banner ad was clicked
	 * 
	 * @param bannerView
	 *            MWXBanner instance which triggered the call.
	 */
	public void onBannerClicked(MWXBanner bannerView);
}
