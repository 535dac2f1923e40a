// Stand-in for InMobi's loaded-ad info (com.inmobi.ads.AdMetaInfo): the bid and the creative id.
package com.inmobi.ads;

public final class AdMetaInfo {
    private final double bid;
    private final String creativeID;

    public AdMetaInfo(double bid, String creativeID) {
        this.bid = bid;
        this.creativeID = creativeID;
    }

    public double getBid() {
        return bid;
    }

    public String getCreativeID() {
        return creativeID;
    }
}
