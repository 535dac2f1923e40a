// Stand-in for the base class of a MAX custom adapter (com.applovin.mediation.adapters.MediationAdapterBase).
// It keeps the SDK it was made for; the adapter methods come from MaxAdapter.
package com.applovin.mediation.adapters;

import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.sdk.AppLovinSdk;

public abstract class MediationAdapterBase implements MaxAdapter {
    private final AppLovinSdk sdk;

    public MediationAdapterBase(AppLovinSdk sdk) {
        this.sdk = sdk;
    }
}
