package com.cyreno.mwx2;

/**
 * Value object to represent the data given to user upon completing a rewardable offer. 
 * Upon construction, amount is sanitized to 0.0 if the given amount is not a double. 
 * 
 *
 */
public final class MWXReward
{
    private String type;

    private double amount;

    /**
     * Constructor to initialize a new {@link MWXReward}
     * @param type
     *     Type of the reward
     * @param amount
     *     Double value amount of the reward
     */
    public MWXReward(String type, double amount)
    {
        this.type = type;
        this.amount = amount;
    }

    /**
     * Constructor to initialize a new {@link MWXReward} with
     * lenient verification of the amount being passed. 
     * If the double value can't be parsed from the passed 
     * String it is set to 0.0
     * @param type
     *     Type of the reward
     * @param amount
     *     String representing the amount of the reward
     */
    public MWXReward(String type, String amount)
    {
        double doubleAmount = 0.0;
        try
        {
            if (amount != null)
            {
                doubleAmount = Double.valueOf(amount);
            }
        }
        catch (NumberFormatException e)
        {
            doubleAmount = 0.0;
        }

        this.type = type;
        this.amount = doubleAmount;
    }

    /**
     * Accessor to the Reward Type
     * @return
     *     Type of the reward
     */
    public String getType()
    {
        return type;
    }

    /**
     * Mutator to the Reward Type
     * @param type
     *     New Type of the reward, represented as a String.
     */
    public void setType(String type)
    {
        this.type = type;
    }

    /**
     * Accessor to the Reward Amount
     * @return
     *     Amount of the reward
     */
    public double getAmount()
    {
        return amount;
    }

    /**
     * Mutator to the Reward Amount
     * @param amount
     *     New Amount of the reward
     */
    public void setAmount(double amount)
    {
        this.amount = amount;
    }
}
