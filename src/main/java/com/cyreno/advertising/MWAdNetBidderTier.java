/*
 * Turns an existing tier into a bidding tier. One bidder adapter, an MWBidderAdapter or the test
 * adapter, is requested first, and its result triggers requests to the other sources so the
 * highest-priced ready ad wins. startRequests, requestError and requestSuccess drive the cycle.
 * They post TryBidderTask or TryRequestOtherTask on the controller's handler to retry the bidder
 * or poll the other sources. currentAdapter holds the best candidate by getAdPrice, and display
 * shows and clears it, while the base tier's caps and minimum spacing gate new requests.
 */
package com.cyreno.advertising;

import android.os.SystemClock;

import java.util.ArrayList;

public class MWAdNetBidderTier extends MWAdNetTier {
	MWAdNetAdapter bidderAdapter;
	ArrayList<MWAdNetAdapter> otherSources;
	boolean otherActive;
	int	requestCount;
	// when 0, a bidder failure triggers requests to the other adapters instead of retrying the bidder
	int	requestOthers;

	public MWAdNetBidderTier(MWAdNetTier tier) {
		super(tier.controller, tier.config);
		requestCount = 0;
		findBidderAdapter();
		findOtherSources();
		// The param defaults to 0, which makes bidder failures move on to the other sources
		// instead of retrying the bidder.
		requestOthers = getPositiveIntParam(config, "requestothers", 0);
	}

	/**
	 * Clears the bidder flag and detaches the tier from every adapter in both backfill and
	 * sources.
	 */
	protected static void cleanupAdapters(MWAdNetTier tier) {
		if (tier.backfill != null) {
			for (MWAdNetAdapter adapter : tier.backfill) {
				adapter.bidder = false;
				adapter.removeTier(tier);
			}
		}
		if (tier.sources != null) {
			for (MWTierSource source : tier.sources) {
				source.adapter.bidder = false;
				source.adapter.removeTier(tier);
			}
		}
	}

	/**
	 * Scans backfill and then sources, and the first match wins. A second distinct MWBidderAdapter
	 * logs a config error and is ignored; a second test adapter is ignored silently.
	 */
	private void findBidderAdapter() {
		bidderAdapter = null;
		if (backfill != null) {
			for (MWAdNetAdapter adapter : backfill) {
				if (adapter.getClass().equals(MWBidderAdapter.class) || adapter.getClass().getName().equals("com.cyreno.advertising.MWTestAdapter")) {
					if (bidderAdapter != null && bidderAdapter != adapter) {
						if (!adapter.getClass().getName().equals("com.cyreno.advertising.MWTestAdapter")) {
							controller.logConfigError("Tier " + this.name + " can only have one bidder adapter configured");
						}
					} else {
						bidderAdapter = adapter;
					}
				}
			}
		}
		if (sources != null) {
			for (MWTierSource source : sources) {
				if (source.adapter.getClass().equals(MWBidderAdapter.class) || source.adapter.getClass().getName().equals("com.cyreno.advertising.MWTestAdapter")) {
					if (bidderAdapter != null && bidderAdapter != source.adapter) {
						if (!source.adapter.getClass().getName().equals("com.cyreno.advertising.MWTestAdapter")) {
							controller.logConfigError("Tier " + name + " can only have one bidder adapter configured");
						}
					} else {
						bidderAdapter = source.adapter;
					}
				}
			}
		}
	}
	
	/**
	 * Collects every adapter that is not an MWBidderAdapter, without duplicates across backfill
	 * and sources, so a test adapter acting as bidder is also listed here. The list stays null
	 * when nothing qualifies.
	 */
	private void findOtherSources() {
		otherSources = null;
		if (backfill != null) {
			for (MWAdNetAdapter adapter : backfill) {
				if (!adapter.getClass().equals(MWBidderAdapter.class)) {
					if (otherSources == null) {
						otherSources = new ArrayList<MWAdNetAdapter>();
					}
					if (!otherSources.contains(adapter)) {
						otherSources.add(adapter);
						log("adding source " + adapter.sourceName + " to bidder tier");
					}
				}
			}
		}
		if (sources != null) {
			for (MWTierSource source : sources) {
				if (!source.adapter.getClass().equals(MWBidderAdapter.class)) {
					if (otherSources == null) {
						otherSources = new ArrayList<MWAdNetAdapter>();
					}
					if (!otherSources.contains(source.adapter)) {
						otherSources.add(source.adapter);
						log("adding source " + source.adapter.sourceName + " to bidder tier");
					}
				}
			}
		}
	}
	
	private void requestOtherAdapters() {
		// Calls that arrive while a pass is running return at once.
		if (otherActive) {
			log("requestOtherAdapters already active");
			return;
		}
		long start = System.currentTimeMillis();
		otherActive = true;
		log("requestOtherAdapters");
		if (otherSources == null) {
			otherActive = false;
			return;
		}
		// Ready adapters replace currentAdapter only when strictly higher priced: with the current
		// one at 1.2, a ready one at 1.5 takes over and a later one at 1.5 does not. Adapters that
		// are not ready get preRequest.
		double currentPrice = (currentAdapter != null) ? currentAdapter.getAdPrice() : 0.0;
		for (MWAdNetAdapter adapter : otherSources) {
			if (adapter.enabled) {
				if (adapter.isAdReady()) {
					double adPrice = adapter.getAdPrice();
					if (adPrice > currentPrice) {
						currentAdapter = adapter;
						currentPrice = adPrice;
					}
				} else {
					adapter.preRequest(this);
				}
			}
			// The 3000 ms budget is checked after each adapter, and any adapters left are skipped
			// for this pass.
			if (System.currentTimeMillis() - start > 3000) {
				log("requestOtherAdapters time exceeded");
				otherActive = false;
				return;
			}
		}
		otherActive = false;
		log("requestOtherAdapters time=" + (System.currentTimeMillis() - start));
	}
	
	/**
	 * Returns the maximum price across the other sources and the bidder, with 0.0 as the floor.
	 */
	public double getHighestBidPrice() {
		double highPrice = 0.0;
		if (otherSources != null) {
			for (MWAdNetAdapter adapter : otherSources) {
				double adPrice = adapter.getAdPrice();
				if (adPrice > highPrice) {
					highPrice = adPrice;
				}
			}
		}
		if (bidderAdapter != null) {
			double adPrice = bidderAdapter.getAdPrice();
			if (adPrice > highPrice) {
				highPrice = bidderAdapter.getAdPrice();
			}
		}
		return highPrice;
	}
	
	@Override
	public boolean display() {
		lastSourceDisplayed = null;
		boolean result = false;
		try {
			// If nothing was selected yet, picks the highest-priced enabled ready source; on a tie
			// the earlier one is kept.
			if (currentAdapter == null && otherSources != null) {
				for (MWAdNetAdapter adapter : otherSources) {
					if (adapter.enabled && adapter.isAdReady() && (currentAdapter == null || adapter.getAdPrice() > currentAdapter.getAdPrice())) {
						currentAdapter = adapter;
					}
				}
			}
			if (currentAdapter != null) {
				result = currentAdapter.preDisplay(this);
				if (result) {
					lastAdTime = SystemClock.uptimeMillis();
					lastSourceDisplayed = currentAdapter;
					if (result || !requestInProgress) {
						currentAdapter = null;
					}
					displays++;
					// Daily displays are only recorded when a daily cap is configured.
					if (dailyCap > 0) {
						this.updateDailyDisplays();
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	// do another request
	public boolean startRequests() {
		log("startRequests");
		if (minAdTime > 0 && lastAdTime > 0) {
			// Allows a request up to 2000 ms early: with minAdTime 30000 and the last ad 29000 ms
			// ago, 29000 < 28000 is false, so the request goes ahead.
			if (SystemClock.uptimeMillis() - lastAdTime < minAdTime-2000) {
				log("Too soon to do request");
				return false;
			}
		}
		if (sessionCap > 0 && displays >= sessionCap) {
			return false;
		}
		if (dailyCap > 0 && displays + savedDailyDisplays >= dailyCap) {
			return false;
		}
		requestCount++;
		selectedByBackfill = false;
		backfillPosition = -1;
		noBackfillOnError = true;
		try {
			if (bidderAdapter == null) {
				requestOtherAdapters();
				return true;
			}
			currentAdapter = bidderAdapter;
			weightAdapter = currentAdapter;
			if (currentAdapter == null || !currentAdapter.enabled) {
				return false;
			}
			// When the bidder already holds an ad it is not requested again; the other sources are
			// polled to compare against it.
			if (currentAdapter.isAdReady()) {
				requestOtherAdapters();
				return true;
			}
			requestInProgress = true;
			if (currentAdapter.preRequest(this)) {
				// A started request resets the counter, so the retry limit counts only consecutive
				// failures to start.
				requestCount = 0;
				return true;
			}
			// request could not be started: retry the bidder a limited number of times
			if (currentAdapter == bidderAdapter && requestCount <= 3) {
				// Counting from 0 after a reset, the failed calls with requestCount 1, 2 and 3
				// schedule a retry and the fourth does not.
				controller.getHandler().postDelayed(TryBidderTask, 1000);
			}
			requestInProgress = false;
		} catch (Throwable e) {
		}
		return false;
	}

	private Runnable TryBidderTask = new Runnable() {

		@Override
		public void run() {
			try {
				// Removes any other pending copy of this task, so repeated postings collapse into
				// one run.
				controller.getHandler().removeCallbacks(TryBidderTask);
			} catch (Throwable e) {
			}
			log("Try bidder again");
			startRequests();
		}
		
	};
	
	private Runnable TryRequestOtherTask = new Runnable() {

		@Override
		public void run() {
			try {
				controller.getHandler().removeCallbacks(TryRequestOtherTask);
			} catch (Throwable e) {
			}
			try {
				requestOtherAdapters();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	protected void requestError(MWAdNetAdapter adapter) {
		try {
			log("requestError source=" + adapter.sourceName);
			requestInProgress = false;
			if (currentAdapter == adapter) {
				currentAdapter = null;
			}
			// When the bidder is disabled or out of attempts, the other sources are polled only if
			// requestOthers is 0. Otherwise the bidder is retried after 15 s when requestOthers is
			// nonzero or there are no other sources; if not, the others are polled after 100 ms.
			if (adapter == bidderAdapter) {
				if (!adapter.enabled || adapter.attempts <= 0) {
					log("bidder attempts exhausted");
					if (requestOthers == 0) {
						controller.getHandler().postDelayed(TryRequestOtherTask, 100);
					}
					return;
				}
				if (requestOthers != 0 || otherSources == null) {
					controller.getHandler().postDelayed(TryBidderTask, 15000);
				} else {
					controller.getHandler().postDelayed(TryRequestOtherTask, 100);
				}
			}
		} catch (Throwable e) {
		}
	}
	
	@Override
	void requestSuccess(MWAdNetAdapter adapter) {
		try {
			// A response from another source replaces the bidder choice only when nothing is
			// selected or its price is strictly higher.
			double adPrice = adapter.getAdPrice();
			log("requestSuccess source=" + adapter.sourceName + " price=" + adPrice);
			requestInProgress = false;
			if (adapter == bidderAdapter) {
				// need to finish other requests before we can start showing
				controller.getHandler().postDelayed(TryRequestOtherTask, 100);
			} else {
				// in case other adapters have gotten back early...
				if (currentAdapter == null) {
					log("Source " + adapter.sourceName + " new high bidder");
					currentAdapter = adapter;
				} else if (adPrice > currentAdapter.getAdPrice()) {
					log("Source " + adapter.sourceName + " new high bidder");
					currentAdapter = adapter;
				}
			}
		} catch (Throwable e) {
		}
	}

}
