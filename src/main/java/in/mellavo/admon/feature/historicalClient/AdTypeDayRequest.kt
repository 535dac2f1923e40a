package `in`.mellavo.admon.feature.historicalClient

import kotlinx.serialization.Serializable

/**
 * One AdInfo per Int key; map is read-only, AdInfo counts stay mutable.
 */
@Serializable
data class AdTypeDayRequest(
    val dayDataMap : Map<Int, AdInfo>
)
