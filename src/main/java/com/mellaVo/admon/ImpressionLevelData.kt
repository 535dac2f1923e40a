/*
 * Bundles an impression's type, placement, source, revenue, timestamp and multiplier as non-null
 * fields.
 */
package com.mellaVo.admon

data class ImpressionLevelData(
    val adType: Long,
    val gamePlacement: Long,
    val mediationSource: Long,
    val revenue: Double,
    val timeStamp: Long,
    val multiplier: Double
)
