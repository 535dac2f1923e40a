/*
 * Immutable holder for three Double values: a historic average plus average ceiling and floor
 * percentile CPMs.
 */
package `in`.mellavo.admon.multiMediation.adTypeModels

data class RevenuePercentileData(
    val userHistoricAvg: Double,
    val avgCeilPercentileCpm: Double,
    val avgFloorPercentileCpm: Double
) {
}
