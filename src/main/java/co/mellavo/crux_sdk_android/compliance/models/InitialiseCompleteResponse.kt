/*
 * End-of-initialiseCMP payload: settings, a success flag, and whether the CMP must show.
 */
package co.mellavo.crux_sdk_android.compliance.models

data class InitialiseCompleteResponse(
    val ucSettings: Map<String, String>,
    val success: Boolean,
    val shouldShowCMP: Boolean
)
