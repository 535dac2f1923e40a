package `in`.mellavo.admon.feature.historicalClient

import kotlinx.serialization.Serializable

/**
 * dayDataMap is a read-only Map; renaming it changes the serialized field name.
 */
@Serializable
data class GameRequestDayData(
    val dayDataMap: Map<Int, AdInfo>
)
