// Stand-in for the Usercentrics consent SDK (CMP): the data it hands to its callers.
package com.usercentrics.sdk

data class UsercentricsServiceConsent(
    val templateId: String,
    val status: Boolean
)

enum class UsercentricsUserInteraction { ACCEPT_ALL, DENY_ALL, NO_INTERACTION }

data class UsercentricsConsentUserResponse(
    val userInteraction: UsercentricsUserInteraction,
    val consents: List<UsercentricsServiceConsent>,
    val controllerId: String
)

data class UsercentricsReadyStatus(
    val shouldCollectConsent: Boolean,
    val consents: List<UsercentricsServiceConsent>
)

class UsercentricsError(message: String) : Exception(message)

data class UsercentricsSettings(val settingsId: String, val version: String)

data class UsercentricsLocation(val countryCode: String, val regionCode: String)

enum class UsercentricsVariant { DEFAULT }

data class UsercentricsCMPData(
    val settings: UsercentricsSettings,
    val userLocation: UsercentricsLocation,
    val activeVariant: UsercentricsVariant
)

/**
 * Holds only the TC string, whereas the Usercentrics TCFData also carries purposes, vendors and
 * the other TCF fields.
 */
data class TCFData(val tcString: String)
