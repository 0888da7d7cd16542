// Stand-in for the MWX SDK's (MoPub-derived) com.cyreno.common.MoPubReward: the reward handed over when a rewarded video completes.
package com.cyreno.common;

public final class MoPubReward {
    private final String label;
    private final int amount;

    private MoPubReward(String label, int amount) {
        this.label = label;
        this.amount = amount;
    }

    public static MoPubReward success(String label, int amount) {
        return new MoPubReward(label, amount);
    }
}
