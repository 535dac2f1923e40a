// Stand-in for the EvtaVio SDK's availability answer (com.evtavio.sdk.data.responses.ADAvailability).
package com.evtavio.sdk.data.responses

data class ADAvailability(
    val adsAvailable: Boolean?,
    val estimatedCpm: Float?,
)
