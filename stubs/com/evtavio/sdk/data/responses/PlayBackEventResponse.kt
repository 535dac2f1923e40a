// Stand-in for the EvtaVio server's answer to a playback event (com.evtavio.sdk.data.responses.PlayBackEventResponse).
package com.evtavio.sdk.data.responses

data class PlayBackEventResponse(
    val status: String?,
)
