// Stand-in for the EvtaVio SDK's process state (com.evtavio.sdk.init.EvtavioInstance): API key, app id, session,
// consent and the placement kind of the current ad.
package com.evtavio.sdk.init

import com.evtavio.sdk.enums.LanguageType
import com.evtavio.sdk.enums.Placement
import java.util.UUID

object EvtavioInstance {
    var adType: Placement = Placement.SKIPPABLE

    private var apiKeyValue = ""

    var appId = ""
        private set
    var sessionId = ""
        private set
    var languageType = LanguageType.JAVA
        private set
    var gdprConsent = false
        private set
    var gdprConsentString = ""
        private set

    fun getApiKey(): String = apiKeyValue

    internal fun init(apiKey: String, appId: String, languageType: LanguageType) {
        apiKeyValue = apiKey
        this.appId = appId
        this.languageType = languageType
        sessionId = UUID.randomUUID().toString()
    }

    internal fun setGdpr(consent: Boolean, consentString: String) {
        gdprConsent = consent
        gdprConsentString = consentString
    }
}
