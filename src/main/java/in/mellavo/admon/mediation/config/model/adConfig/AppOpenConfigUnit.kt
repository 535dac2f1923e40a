/*
 * Reads one app-open entry from a JSON object into nullable fields, overwriting a field only when
 * its key is present.
 */
package `in`.mellavo.admon.mediation.config.model.adConfig

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class AppOpenConfigUnit {
    var order: String? = null
    var buildNum: Int
    var bd: List<String>?
    var d: List<String>?

    init {
        this.order = null
        this.buildNum = -1
        this.bd = null
        this.d = null
    }

    fun parseJson(config: JsonObject) {
        if(config.containsKey("order")){
            // contentOrNull gives null for a JSON null and the text form of a number, so 7 is
            // stored as "7".
            this.order = config["order"]!!.jsonPrimitive.contentOrNull
        }
        if(config.containsKey("buildNum")){
            // intOrNull parses the primitive's text, so 12 and "12" both give 12, while 12.5 or
            // "abc" leave buildNum at -1.
            this.buildNum = config["buildNum"]!!.jsonPrimitive.intOrNull ?: -1
        }
        if(config.containsKey("bd")){
            this.bd = config["bd"]!!.jsonArray.map {
                // A JSON null element throws IllegalArgumentException, and fields already assigned
                // earlier in this call keep their new values.
                it.jsonPrimitive.contentOrNull ?: throw IllegalArgumentException("Null value found for type: ${String::class.simpleName}")
            }.toMutableList()
        }
        if(config.containsKey("d")){
            this.d = config["d"]!!.jsonArray.map {
                it.jsonPrimitive.contentOrNull ?: throw IllegalArgumentException("Null value found for type: ${String::class.simpleName}")
            }.toMutableList()
        }
    }

}
