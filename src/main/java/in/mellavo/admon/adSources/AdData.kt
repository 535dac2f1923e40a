/*
 * Holds optional metadata about the network that served an ad.
 */
package `in`.mellavo.admon.adSources

data class AdData(
        var networkName: String? = null,
        var creativeId: String? = null,
        var networkPlacement: String? = null,
        var waterfallName: String? = null
)
