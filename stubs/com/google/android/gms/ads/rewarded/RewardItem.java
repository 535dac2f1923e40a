// Stand-in for Google Mobile Ads' reward (com.google.android.gms.ads.rewarded.RewardItem). DEFAULT_REWARD is one
// reward of no named type.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    RewardItem DEFAULT_REWARD = new RewardItem() {
        @Override
        public int getAmount() {
            return 1;
        }

        @Override
        public String getType() {
            return "";
        }
    };

    int getAmount();

    String getType();
}
