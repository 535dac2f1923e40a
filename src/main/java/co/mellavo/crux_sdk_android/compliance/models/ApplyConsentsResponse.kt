/*
 * Consents payload: the TC string, settings map and the stored service consents.
 */
package co.mellavo.crux_sdk_android.compliance.models

import com.usercentrics.sdk.UsercentricsServiceConsent

data class ApplyConsentsResponse(
    val tcString: String,
    val ucSettings: Map<String, String>,
    val consents: List<UsercentricsServiceConsent>
)
