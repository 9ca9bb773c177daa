package com.adsdk.android.ads.rewarded;

/**
 * The reward an ad gave the user: its label and amount, as the network reported them.
 */
public class AdReward {
    private String label;
    private int amount;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
