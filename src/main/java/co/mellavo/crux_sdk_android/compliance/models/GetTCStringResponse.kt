/*
 * Payload of onTCStringResponseCallback: the settings map with the requested TC string.
 */
package co.mellavo.crux_sdk_android.compliance.models

data class GetTCStringResponse(
    val ucSettings: Map<String, String>,
    val tcString: String
)
