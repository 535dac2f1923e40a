/*
 * Holds one interstitial configuration entry read from a JSON object: an order string, a build
 * number and up to eight InterstitialSegment values. Each nested object is handed to
 * InterstitialSegment.parseJson. parseJson only assigns fields whose keys are present, so a
 * missing key keeps the earlier value. Until parseJson runs, the fields stay at their defaults of
 * -1 and null.
 */
package `in`.mellavo.admon.mediation.config.model.adConfig

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class InterstitialConfigUnit {
    var buildNum = -1
    var order: String? = null
    var bd: InterstitialSegment? = null
    var bdDt: InterstitialSegment? = null
    var d: InterstitialSegment? = null
    var dDt: InterstitialSegment? = null
    var pc: InterstitialSegment? = null
    var pcDt: InterstitialSegment? = null
    var ec: InterstitialSegment? = null
    var ecDt: InterstitialSegment? = null
    fun parseJson(config: JsonObject) {
        if (config.containsKey("order")) {
            order = config["order"]?.jsonPrimitive?.contentOrNull
        }

        if (config.containsKey("buildNum")) {
            // A present key whose value is not an integer, such as "12a" or JSON null, resets
            // buildNum to -1 rather than keeping an earlier number.
            buildNum = config["buildNum"]?.jsonPrimitive?.intOrNull ?: -1
        }

        if (config.containsKey("bd")) {
            // The segment is assigned before parsing, so if the value is not a JSON object,
            // jsonObject throws and bd is left holding an empty segment.
            bd = InterstitialSegment()
            bd?.parseJson( config["bd"]?.jsonObject)
        }

        if (config.containsKey("bd_dt")) {
            bdDt = InterstitialSegment()
            bdDt?.parseJson( config["bd_dt"]?.jsonObject)
        }

        if (config.containsKey("d")) {
            d = InterstitialSegment()
            d?.parseJson( config["d"]?.jsonObject)
        }

        if (config.containsKey("d_dt")) {
            dDt = InterstitialSegment()
            dDt?.parseJson( config["d_dt"]?.jsonObject)
        }

        if (config.containsKey("pc")) {
            pc = InterstitialSegment()
            pc?.parseJson( config["pc"]?.jsonObject)
        }

        if (config.containsKey("pc_dt")) {
            pcDt = InterstitialSegment()
            pcDt?.parseJson( config["pc_dt"]?.jsonObject)
        }

        if (config.containsKey("ec")) {
            ec = InterstitialSegment()
            ec?.parseJson( config["ec"]?.jsonObject)
        }

        if (config.containsKey("ec_dt")) {
            ecDt = InterstitialSegment()
            ecDt?.parseJson( config["ec_dt"]?.jsonObject)
        }
    }
}
