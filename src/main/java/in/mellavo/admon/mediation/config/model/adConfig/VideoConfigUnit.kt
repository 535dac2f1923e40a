/*
 * Holds one video config unit read from JSON: three pairs of string lists (bd and bd_dt, d and
 * d_dt, ec and ec_dt), an order string and a build number. Each key is checked separately, so a
 * partial object updates only the fields it names and leaves the rest at their earlier values.
 */
package `in`.mellavo.admon.mediation.config.model.adConfig

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class VideoConfigUnit {
    var bd: List<String>? = null
    var bdDt: List<String>? = null

    var d: List<String>? = null
    var dDt: List<String>? = null

    var ec: List<String>? = null
    var ecDt: List<String>? = null

    var order: String? = null
    /**
     * Stays -1 until parsed, and falls back to -1 when "buildNum" is not an integer.
     */
    var buildNum: Int = -1

    /**
     * Only keys present in config overwrite fields; videos have no "pc" lists.
     */
    fun parseJson(config: JsonObject) {
        if (config.containsKey("order")) { order = config.get("order")?.jsonPrimitive?.contentOrNull }
        // A string "12" still gives 12, while "x" or a JSON null gives -1.
        if (config.containsKey("buildNum")) { buildNum = config.get("buildNum")?.jsonPrimitive?.intOrNull ?: -1 }
        // A key that is present but holds a JSON null or a non-array throws, since jsonArray
        // rejects it.
        if (config.containsKey("bd")) { this.bd = parseStringArray(config.get("bd")) }
        if (config.containsKey("bd_dt")) { this.bdDt = parseStringArray(config.get("bd_dt")) }
        if (config.containsKey("d")) { this.d = parseStringArray(config.get("d")) }
        if (config.containsKey("d_dt")) { this.dDt = parseStringArray(config.get("d_dt")) }
        if (config.containsKey("ec")) { ec = parseStringArray(config.get("ec")) }
        if (config.containsKey("ec_dt")) { ecDt = parseStringArray(config.get("ec_dt")) }
    }

    // Every array entry must be a non-null primitive; a JSON null fails the whole parse.
    private fun parseStringArray(element: JsonElement?): List<String>? {
        // A missing element gives null; otherwise the result is a mutable list exposed as List.
        return element?.jsonArray?.map {
            it.jsonPrimitive.contentOrNull
                ?: throw IllegalArgumentException("Null value found for type: " + String::class.simpleName)
        }?.toMutableList()
    }
}
