// Stand-in for the parameters MAX passes to an adapter's initialize
// (com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters). The project reads none of them.
package com.applovin.mediation.adapter.parameters;

public interface MaxAdapterInitializationParameters {
}
