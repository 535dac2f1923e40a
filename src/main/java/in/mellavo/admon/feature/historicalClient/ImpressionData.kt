/*
 * Serializable record of one ad impression; only clicks and multiplier can change, and multiplier
 * defaults to 1.0.
 */
package `in`.mellavo.admon.feature.historicalClient

import kotlinx.serialization.Serializable

@Serializable
data class ImpressionData(
    val adType: Long,
    val gamePlacement: Long,
    val mediationSource: Long,
    val revenue: Double,
    val timeStamp: Long,
    var clicks: Long,
    val adUnitName: String,
    var multiplier: Double = 1.0
)
