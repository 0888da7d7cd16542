package com.cyreno.mwx2;

/**
 * Listener interface to receive various events triggered by rewardable offers
 *
 */
public interface MWXRewardableListener
{
    /**
     * Called after {@link MWXRewardable} has been loaded
     *
     * @param rewardable
     *            {@link MWXRewardable} instance which triggered the call
     */
    public void onRewardableLoaded(MWXRewardable rewardable);

    /**
     * Called when the {@link MWXRewardable} has failed
     *
     * @param rewardable
     *            {@link MWXRewardable} instance which triggered the call
     */
    public void onRewardableFailed(MWXRewardable rewardable);

    /**
     * Called after {@link MWXRewardable} has been dismissed
     *
     * @param rewardable
     *            {@link MWXRewardable} instance which triggered the call
     */
    public void onRewardableDismissed(MWXRewardable rewardable);


    /**
     * Called after {@link MWXRewardable} has been shown
     *
     * @param rewardable
     *            {@link MWXRewardable} instance which triggered the call
     */
    public void onRewardableShown(MWXRewardable rewardable);

    /**
     * Callback after the {@link MWXRewardable} has been shown
     * and the user has finished the engagement.
     *
     * @param rewardable
     *            {@link MWXRewardable} instance which triggered the call
     * @param reward
     *            {@link MWXReward} representing the reward given to user
     */
    public void onRewardableRewardUser(MWXRewardable rewardable, MWXReward reward);

    /**
     * Called after the {@link MWXRewardable} has been clicked
     *
     * @param rewardable
     *            {@link MWXRewardable} instance which triggered the call
     */
    public void onRewardableClicked(MWXRewardable rewardable);
    /**
     * Both the currency name and the value arrive as strings, and no rewardable instance is
     * passed.
     */
    public void setRewardedCurrencyData(String currencyName, String currencyValue);

    /**
     * Separate from onRewardableShown; implementers must provide both.
     */
    public void onRewardableShow(MWXRewardable rewardable);

    /**
     * Has the same name and parameters as in MWXInterstitialListener, so a class implementing both
     * interfaces satisfies both with one method.
     */
    public void interstitialHasFANPayload(String payload, String placement);

    /**
     * Separate from onRewardableDismissed; implementers must provide both.
     */
    public void onRewardableDismiss(MWXRewardable rewardable);
}
