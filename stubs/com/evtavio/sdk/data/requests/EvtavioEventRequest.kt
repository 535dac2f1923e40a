// Stand-in for the EvtaVio SDK's playback event body (com.evtavio.sdk.data.requests.EvtavioEventRequest).
package com.evtavio.sdk.data.requests

import com.google.gson.annotations.SerializedName

data class EvtavioEventRequest(
    val session: Session,
    @SerializedName("event_type")
    val eventType: String,
    val device: EventDevice,
)
