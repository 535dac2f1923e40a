/*
 * One stored row of per-ad-unit daily counters for requests, loads and failed loads.
 */
package com.mellaVo.admon

data class AdUnitData (
    val adUnitName: String,
    val midNightTimeStamp: Long,
    val requestCount: Long,
    val loadCount: Long,
    val loadFailCount: Long
)
