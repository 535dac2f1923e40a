// Stand-in for AppLovin MAX's reward (com.applovin.mediation.MaxReward); the custom adapter implements it.
package com.applovin.mediation;

public interface MaxReward {
    String getLabel();

    int getAmount();
}
