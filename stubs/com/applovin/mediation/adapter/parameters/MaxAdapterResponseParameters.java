// Stand-in for the parameters MAX passes to an adapter's load and show
// (com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters). Called members only.
package com.applovin.mediation.adapter.parameters;

public interface MaxAdapterResponseParameters {
    String getThirdPartyAdPlacementId();

    String getAdUnitId();
}
