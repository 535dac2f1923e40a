// Stand-in for the EvtaVio SDK's session part of a playback event (com.evtavio.sdk.data.requests.Session).
package com.evtavio.sdk.data.requests

import com.google.gson.annotations.SerializedName

data class Session(
    @SerializedName("session_id")
    val sessionId: String,
    @SerializedName("app_id")
    val appId: String,
)
