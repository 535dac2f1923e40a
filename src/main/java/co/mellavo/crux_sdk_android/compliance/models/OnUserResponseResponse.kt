/*
 * Payload of onCMPResponseCallback: the TC string, the settings map and the user's Usercentrics
 * consent answer.
 */
package co.mellavo.crux_sdk_android.compliance.models

import com.usercentrics.sdk.UsercentricsConsentUserResponse

data class OnUserResponseResponse(
    val tcString: String,
    val ucSettings: Map<String, String>,
    val consentResponse: UsercentricsConsentUserResponse
)
