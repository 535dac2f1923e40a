/*
 * Fills a banner configuration from a JSON object: parseJson copies an optional order string, a
 * build number and eight string lists (four pairs, each with a "_dt" twin) into public fields. A
 * key missing from the object leaves its field unchanged, so repeated calls merge, overwriting
 * only the keys present. Exceptions from parseStringArray escape parseJson after earlier fields
 * have already been assigned.
 */
package `in`.mellavo.admon.mediation.config.model.adConfig

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class BannerConfigUnit {
    var bd: List<String>? = null
    var bdDt: List<String>? = null

    var d: List<String>? = null
    var dDt: List<String>? = null

    var pc: List<String>? = null
    var pcDt: List<String>? = null

    var ec: List<String>? = null
    var ecDt: List<String>? = null

    var order: String? = null
    /**
     * -1 is both the default and what a present but non-integer buildNum becomes, such as 3.5 or
     * "abc"; the string "12" still yields 12.
     */
    var buildNum: Int = -1

    fun parseJson(config: JsonObject) {
        if (config.containsKey("order")) { order = config.get("order")?.jsonPrimitive?.contentOrNull }
        if (config.containsKey("buildNum")) { buildNum = config.get("buildNum")?.jsonPrimitive?.intOrNull ?: -1 }
        if (config.containsKey("bd")) { this.bd = parseStringArray(config.get("bd")) }
        if (config.containsKey("bd_dt")) { this.bdDt = parseStringArray(config.get("bd_dt")) }
        if (config.containsKey("d")) { this.d = parseStringArray(config.get("d")) }
        if (config.containsKey("d_dt")) { this.dDt = parseStringArray(config.get("d_dt")) }
        if (config.containsKey("pc")) { pc = parseStringArray(config.get("pc")) }
        if (config.containsKey("pc_dt")) { pcDt = parseStringArray(config.get("pc_dt")) }
        if (config.containsKey("ec")) { ec = parseStringArray(config.get("ec")) }
        if (config.containsKey("ec_dt")) { ecDt = parseStringArray(config.get("ec_dt")) }
    }

    // Every array entry must be a non-null primitive; a JSON null fails the whole parse.
    private fun parseStringArray(element: JsonElement?): List<String>? {
        // A value that is not a JSON array, including JSON null, makes jsonArray throw instead of
        // returning null.
        return element?.jsonArray?.map {
            it.jsonPrimitive.contentOrNull
                ?: throw IllegalArgumentException("Null value found for type: " + String::class.simpleName)
        }?.toMutableList()
    }
}
