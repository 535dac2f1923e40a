// Stand-in for the EvtaVio SDK's process state (com.evtavio.sdk.init.EvtavioInstance): the API key and the placement
// kind of the current ad.
package com.evtavio.sdk.init

import com.evtavio.sdk.enums.Placement

object EvtavioInstance {
    var adType: Placement = Placement.SKIPPABLE

    private var apiKeyValue = ""

    fun getApiKey(): String = apiKeyValue

    internal fun init(apiKey: String) {
        apiKeyValue = apiKey
    }
}
