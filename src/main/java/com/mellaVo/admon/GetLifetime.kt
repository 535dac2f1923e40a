/*
 * Groups a nullable revenue sum with nullable impression and click counts.
 */
package com.mellaVo.admon

data class GetLifetime(
    val revenueSum: Double?,
    val countOfImpressions: Long?,
    val clicks : Long?
)
