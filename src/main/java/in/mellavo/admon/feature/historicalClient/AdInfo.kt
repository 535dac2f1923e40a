/*
 * Serializable holder for one mutable request count, which starts at zero.
 */
package `in`.mellavo.admon.feature.historicalClient

import kotlinx.serialization.Serializable

@Serializable
data class AdInfo(
    var requestCount : Int = 0
)
