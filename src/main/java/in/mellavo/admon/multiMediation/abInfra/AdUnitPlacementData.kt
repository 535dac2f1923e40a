package `in`.mellavo.admon.multiMediation.abInfra

/**
 * Data class to represent ad unit placement data
 */
data class AdUnitPlacementData(
    val defaultAdUnit: String,  // Default ad unit ID
    val ceilAdUnits: Map<Double, String> = mutableMapOf()  // Map of ceil values to ad unit IDs
)
