/*
 * Holds one AggregatedGameData table row as five non-null column values.
 */
package com.mellaVo.admon

data class AggregatedGameData(
    val midNightTimeStamp: Long,
    val puzzleType: String,
    val puzzleCount: Long,
    val puzzleClearTime: Long,
    val walletBalance: Long,
)
