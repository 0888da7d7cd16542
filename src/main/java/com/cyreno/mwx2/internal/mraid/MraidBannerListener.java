/*
 * Banner-specific MRAID callbacks for expand, collapse and click events, each passed the banner's
 * view controller.
 */
package com.cyreno.mwx2.internal.mraid;

public interface MraidBannerListener extends MraidListener <MraidBannerViewController> {
    void onExpanded(MraidBannerViewController mBanner);
    void onCollapsed(MraidBannerViewController mBanner);
    void onClicked(MraidBannerViewController mBanner);
}
