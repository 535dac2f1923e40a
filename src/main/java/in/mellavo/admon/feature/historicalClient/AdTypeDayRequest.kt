package `in`.mellavo.admon.feature.historicalClient

import kotlinx.serialization.Serializable

/**
 * One AdInfo per Int key; new keys are added in place and AdInfo counts stay mutable.
 */
@Serializable
data class AdTypeDayRequest(
    val dayDataMap : MutableMap<Int, AdInfo>
)
