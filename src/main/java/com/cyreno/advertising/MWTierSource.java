package com.cyreno.advertising;

/**
 * Pairs an adapter with a weight and weight limit, stored without checks.
 */
public class MWTierSource  {
	protected MWAdNetAdapter adapter;
	protected int weight;
	protected int weightLimit;

	/**
	 * Protected, so only this package or subclasses can construct it.
	 */
	protected MWTierSource(MWAdNetAdapter ad, int wt, int wtLimit) {
		adapter = ad;
		weight = wt;
		weightLimit = wtLimit;
	}
}
