/*
 * Holds the outcome of one ceil and floor calculation: the final values with their type labels,
 * the effective multipliers, and two intermediate figures for each side.
 */
package `in`.mellavo.admon.multiMediation.adTypeModels

data class CalculationResult(
    val finalCeil: Double,
    val finalFloor: Double,
    val ceilType: String,
    val floorType: String,
    val effectiveCeilMultiplier: Double,
    val effectiveFloorMultiplier: Double,
    val ceilCalc1: Double,
    val ceilCalc2: Double,
    val floorCalc1: Double,
    val floorCalc2: Double
)
