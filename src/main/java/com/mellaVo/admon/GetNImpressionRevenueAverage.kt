/*
 * Carries a single nullable Double, average_revenue, as an immutable value.
 */
package com.mellaVo.admon

data class GetNImpressionRevenueAverage(
    val average_revenue: Double?
)
