// Part of the AppLovin MAX stand-in (com.applovin.mediation.ads): the MaxAd a stand-in load answers with.
// It describes the request it answers (ad unit, format, placement); revenue is the floor the request set, per impression.
// Its network is AppLovin, or the custom network whose adapter loaded it.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;

import java.util.Map;

final class StandInMaxAd implements MaxAd {
    /** The network that answers every stand-in load. */
    static final String NETWORK_NAME = "AppLovin";

    private final String adUnitId;
    private final MaxAdFormat format;
    private final double revenue;
    private volatile String placement;
    private final String networkName;

    StandInMaxAd(String adUnitId, MaxAdFormat format, double revenue, String placement) {
        this(adUnitId, format, revenue, placement, NETWORK_NAME);
    }

    /** An ad a custom network's adapter loaded (see MaxCustomNetworks). */
    StandInMaxAd(String adUnitId, MaxAdFormat format, double revenue, String placement, String networkName) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.revenue = revenue;
        this.placement = placement;
        this.networkName = networkName;
    }

    /** Revenue of one impression in USD: the CPM floor sent as extra parameter "jC7Fp", divided by 1000; 0 without one. */
    static double revenueFor(Map<String, String> extraParameters) {
        String floor = extraParameters.get("jC7Fp");
        if (floor == null) {
            return 0.0;
        }
        try {
            double cpm = Double.parseDouble(floor.trim());
            return cpm > 0 ? cpm / 1000.0 : 0.0;
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    void setPlacement(String placement) {
        this.placement = placement;
    }

    @Override
    public MaxAdFormat getFormat() {
        return format;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public String getNetworkName() {
        return networkName;
    }

    @Override
    public String getNetworkPlacement() {
        return adUnitId;
    }

    @Override
    public String getPlacement() {
        return placement;
    }

    @Override
    public String getCreativeId() {
        return null;
    }

    @Override
    public String getAdReviewCreativeId() {
        return null;
    }

    @Override
    public MaxAdWaterfallInfo getWaterfall() {
        return null;
    }

    @Override
    public double getRevenue() {
        return revenue;
    }

    @Override
    public String getAdValue(String key) {
        return null;
    }

    @Override
    public String getAdValue(String key, String defaultValue) {
        return defaultValue;
    }

    @Override
    public String toString() {
        return "MaxAd{adUnitId=" + adUnitId + ", format=" + format.getLabel() + ", placement=" + placement + ", revenue=" + revenue + "}";
    }
}
