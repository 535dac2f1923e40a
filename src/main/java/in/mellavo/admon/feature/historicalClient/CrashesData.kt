/*
 * Serializable per-day crash count; only crashesCount can change after construction.
 */
package `in`.mellavo.admon.feature.historicalClient

import kotlinx.serialization.Serializable

@Serializable
data class CrashesData(
    val midNightTimeStamp: Long,
    var crashesCount: Int
)
