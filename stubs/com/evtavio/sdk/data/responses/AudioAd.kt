// Stand-in for the EvtaVio SDK's audio ad (com.evtavio.sdk.data.responses.AudioAd): its id, length in seconds and
// estimates, null where unknown.
package com.evtavio.sdk.data.responses

data class AudioAd(
    val id: String?,
    val duration: Float?,
    val estimatedCpm: Float?,
    val estimatedRevenue: Float?,
)
