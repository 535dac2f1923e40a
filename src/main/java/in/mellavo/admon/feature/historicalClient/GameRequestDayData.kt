package `in`.mellavo.admon.feature.historicalClient

import kotlinx.serialization.Serializable

/**
 * dayDataMap gains new keys in place; renaming it changes the serialized field name.
 */
@Serializable
data class GameRequestDayData(
    val dayDataMap: MutableMap<Int, AdInfo>
)
