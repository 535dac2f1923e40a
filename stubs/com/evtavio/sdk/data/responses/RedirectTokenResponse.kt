// Stand-in for the EvtaVio server's clickthrough token answer (com.evtavio.sdk.data.responses.RedirectTokenResponse).
package com.evtavio.sdk.data.responses

import com.google.gson.annotations.SerializedName

data class RedirectTokenResponse(
    @SerializedName("redirect_token")
    val redirectToken: String?,
)
