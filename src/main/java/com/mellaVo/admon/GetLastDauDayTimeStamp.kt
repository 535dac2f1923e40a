/*
 * Holds one nullable Long named MAX as an immutable value.
 */
package com.mellaVo.admon

data class GetLastDauDayTimeStamp(
    val MAX: Long?
)
