// Stand-in for the EvtaVio SDK's device part of a playback event (com.evtavio.sdk.data.requests.EventDevice).
package com.evtavio.sdk.data.requests

import com.google.gson.annotations.SerializedName

data class EventDevice(
    val platform: String,
    @SerializedName("os_version")
    val osVersion: String,
    val volume: Float,
)
