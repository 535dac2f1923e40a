/*
 * Holds two string lists, it and rvb, read from arrays in an optional JSON object; a null object
 * or a missing key leaves that list unchanged.
 */
package `in`.mellavo.admon.mediation.config.model.adConfig

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class InterstitialSegment {
    var it: MutableList<String>? = null
    var rvb: MutableList<String>? = null
    fun parseJson(config: JsonObject?) {
        if (config != null && config.containsKey("it")) {
            it = config["it"]
                ?.jsonArray
                ?.map { it.jsonPrimitive.contentOrNull ?: throw IllegalArgumentException("Null value found for type: ${String::class.simpleName}") }?.toMutableList()
        }

        if (config != null && config.containsKey("rvb")) {
            rvb = config["rvb"]?.jsonArray?.map { it.jsonPrimitive.contentOrNull ?: throw IllegalArgumentException("Null value found for type: ${String::class.simpleName}") }?.toMutableList()
        }
    }
}
