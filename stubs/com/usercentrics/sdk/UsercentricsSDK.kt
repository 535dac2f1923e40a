// Stand-in for the Usercentrics consent SDK (CMP): the initialized instance, holding the consent
// decisions in memory.
package com.usercentrics.sdk

import com.usercentrics.sdk.mediation.data.UsercentricsMediation

import java.util.Locale
import java.util.UUID

class UsercentricsSDK internal constructor(internal var options: UsercentricsOptions) {
    private val controllerId = UUID.randomUUID().toString()
    private val decisions = LinkedHashMap<String, Boolean>()
    private var answered = false

    fun getCMPData(): UsercentricsCMPData = UsercentricsCMPData(
        settings = UsercentricsSettings(settingsId = options.settingsId, version = ""),
        userLocation = UsercentricsLocation(countryCode = Locale.getDefault().country, regionCode = ""),
        activeVariant = UsercentricsVariant.DEFAULT
    )

    fun getControllerId(): String = controllerId

    /** The DEFAULT (GDPR) variant has no TCF framework, so the TC string is empty. */
    fun getTCFData(callback: (TCFData) -> Unit) {
        Usercentrics.onMain { callback(TCFData(tcString = "")) }
    }

    internal fun shouldCollectConsent(): Boolean = !answered

    internal fun consents(): List<UsercentricsServiceConsent> =
        UsercentricsMediation.templateIds().map { UsercentricsServiceConsent(it, decisions[it] ?: false) }

    /** Applies the user's answer on a banner layer and returns it with the resulting consents. */
    internal fun answer(interaction: UsercentricsUserInteraction): UsercentricsConsentUserResponse {
        when (interaction) {
            UsercentricsUserInteraction.ACCEPT_ALL -> {
                UsercentricsMediation.templateIds().forEach { decisions[it] = true }
                answered = true
            }
            UsercentricsUserInteraction.DENY_ALL -> {
                UsercentricsMediation.templateIds().forEach { decisions[it] = false }
                answered = true
            }
            UsercentricsUserInteraction.NO_INTERACTION -> {}
        }
        return UsercentricsConsentUserResponse(interaction, consents(), controllerId)
    }
}
