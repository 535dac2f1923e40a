package co.mellavo.crux_sdk_android.utils

import org.json.JSONObject

/**
 * What a crux plugin hands to its callbacks: whether the call succeeded and its JSON payload.
 */
data class CruxNativeResponse(
    val success: Boolean = true,
    val data: JSONObject
)
