/*
 * Loads a stored JSON string of historic ad and puzzle statistics for the configured game id and
 * fills this object's lists and maps from it. readFlutterJson fetches and parses the string, then
 * hands the root object to parseJson, whose exceptions it logs. parseJson replaces each field with
 * a new collection in declaration order. A missing key yields an empty collection, while a
 * malformed element throws and stops the pass, so fields assigned before it hold new data and
 * later fields keep their old values.
 */
package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class HistoricClientMigration {
    /**
     * Each CPM list keeps the order of its JSON array; parseJson assigns a new list, so any
     * reference taken before a parse still points at the old list.
     */
    var bannerCPMs: MutableList<Double> = mutableListOf()
    var interstitialCPMs: MutableList<Double> = mutableListOf()
    var rewardedVideoCPMs: MutableList<Double> = mutableListOf()
    var appOpenCPMs: MutableList<Double> = mutableListOf()
    var audioCPMs: MutableList<Double> = mutableListOf()
    /**
     * Keys come from the JSON object's string keys via toLong, and values from objects with
     * "first" and "second" fields, e.g. {"1700": {"first": 1.5, "second": 3}} becomes 1700L to
     * (1.5, 3).
     */
    var timeToCPMnImpsBN: MutableMap<Long, Pair<Double, Int>> = mutableMapOf()
    var timeToCPMnImpsIT: MutableMap<Long, Pair<Double, Int>> = mutableMapOf()
    var timeToCPMnImpsRV: MutableMap<Long, Pair<Double, Int>> = mutableMapOf()
    var timeToCPMnImpsAO: MutableMap<Long, Pair<Double, Int>> = mutableMapOf()
    /**
     * Same shape as the CPM maps, but "first" is read as an Int rather than a Double.
     */
    var timeToPuzzleClearNCount: MutableMap<Long, Pair<Int, Int>> = mutableMapOf()
    /**
     * Filled in array order; parseJson copies every element and trims nothing to any length.
     */
    var last100PuzzleType: MutableList<String> = mutableListOf()
    var last100PuzzleClearTime: MutableList<Int> = mutableListOf()
    var last100PuzzleClearInterstitialRelation: MutableList<Int> = mutableListOf()
    /**
     * Filled from the JSON key "crashesDataPerDauDay", whose name differs from this field's.
     */
    var crashesPerDauData: MutableList<Pair<Int,Int>> = mutableListOf()

    fun readFlutterJson() {
        // The game id from the mediation config selects which stored string is read.
        val flutterJsonString = getOldHistoricClientJsonString(AdmonMediation.getInstance().getAdmonConfig().gameId())
        Logger.d("Feature:", "HistoricalClient: historic json string is: ${flutterJsonString}")
        // An empty string means nothing is stored, so every field keeps its current value and
        // parseJson is not called.
        if (flutterJsonString.isEmpty()) {
            return
        }

        val jsonData = Json.parseToJsonElement(flutterJsonString).jsonObject
        Logger.d("Feature:", "HistoricalClient: historic json parsed data: ${jsonData}")
        // Only failures inside parseJson are caught and logged here; fields it had already
        // replaced before the failure stay replaced.
        try {
            parseJson(jsonData)
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: Could not parse migration json", e)
        }
    }

    /**
     * Reads each known key from the root object and assigns the matching field, and may throw
     * IllegalArgumentException, NumberFormatException or other errors from the JSON accessors on
     * unexpected shapes.
     */
    @Throws(NullPointerException::class)
    fun parseJson(data: JsonObject) {
        this.bannerCPMs = data["bannerCPMs"]?.jsonArray?.map {
            // doubleOrNull parses the primitive's text, so 2.5 and "2.5" both give 2.5, while
            // "abc" or JSON null give null and throw; a nested array or object makes jsonPrimitive
            // itself throw.
            it.jsonPrimitive.doubleOrNull
                ?: throw IllegalArgumentException("Null value found for type: ${Double::class.simpleName}")
        }
            ?.toMutableList()
            ?: mutableListOf()

        this.interstitialCPMs = data["interstitialCPMs"]?.jsonArray?.map {
            it.jsonPrimitive.doubleOrNull
                ?: throw IllegalArgumentException("Null value found for type: ${Double::class.simpleName}")
        }
            ?.toMutableList()
            ?: mutableListOf()

        this.rewardedVideoCPMs = data["rewardedVideoCPMs"]?.jsonArray?.map {
            it.jsonPrimitive.doubleOrNull
                ?: throw IllegalArgumentException("Null value found for type: ${Double::class.simpleName}")
        }
            ?.toMutableList()
            ?: mutableListOf()

        this.appOpenCPMs = data["appOpenCPMs"]?.jsonArray?.map {
            it.jsonPrimitive.doubleOrNull
                ?: throw IllegalArgumentException("Null value found for type: ${Double::class.simpleName}")
        }
            ?.toMutableList()
            ?: mutableListOf()

        this.audioCPMs = data["audioCPMs"]?.jsonArray?.map {
            it.jsonPrimitive.doubleOrNull
                ?: throw IllegalArgumentException("Null value found for type: ${Double::class.simpleName}")
        }
            ?.toMutableList()
            ?: mutableListOf()

        // Values are converted before keys, so error messages show the original string key; a key
        // such as "1.5" or "abc" fails in toLong with NumberFormatException.
        this.timeToCPMnImpsBN = data["timeToCPMnImpsBN"]?.jsonObject
            ?.mapValues { (key, value) ->
                val pair = value as? JsonObject
                    ?: throw IllegalArgumentException("Expected JsonObject for key: $key")
                // The elvis branch fires only when "first" is absent; a present but non-numeric or
                // null "first" makes double throw instead.
                val first: Double = pair["first"]?.jsonPrimitive?.double
                    ?: throw IllegalArgumentException("Missing 'first' field in object for key: $key")
                // int needs integer text, so 3 works but 3.0 throws NumberFormatException.
                val second: Int = pair["second"]?.jsonPrimitive?.int
                    ?: throw IllegalArgumentException("Missing 'second' field in object for key: $key")
                first to second
            }
            ?.mapKeys { (key, _) ->
                key.toLong()
            }
            ?.toMutableMap()
            ?: mutableMapOf()

        this.timeToCPMnImpsIT = data["timeToCPMnImpsIT"]?.jsonObject
            ?.mapValues { (key, value) ->
                val pair = value as? JsonObject
                    ?: throw IllegalArgumentException("Expected JsonObject for key: $key")
                val first: Double = pair["first"]?.jsonPrimitive?.double
                    ?: throw IllegalArgumentException("Missing 'first' field in object for key: $key")
                val second: Int = pair["second"]?.jsonPrimitive?.int
                    ?: throw IllegalArgumentException("Missing 'second' field in object for key: $key")
                first to second
            }
            ?.mapKeys { (key, _) ->
                key.toLong()
            }
            ?.toMutableMap()
            ?: mutableMapOf()

        this.timeToCPMnImpsRV = data["timeToCPMnImpsRV"]?.jsonObject
            ?.mapValues { (key, value) ->
                val pair = value as? JsonObject
                    ?: throw IllegalArgumentException("Expected JsonObject for key: $key")
                val first: Double = pair["first"]?.jsonPrimitive?.double
                    ?: throw IllegalArgumentException("Missing 'first' field in object for key: $key")
                val second: Int = pair["second"]?.jsonPrimitive?.int
                    ?: throw IllegalArgumentException("Missing 'second' field in object for key: $key")
                first to second
            }
            ?.mapKeys { (key, _) ->
                key.toLong()
            }
            ?.toMutableMap()
            ?: mutableMapOf()

        // The JSON key here is "timeToCPMnImpsAppOpen", not a name ending in AO like the field.
        this.timeToCPMnImpsAO = data["timeToCPMnImpsAppOpen"]?.jsonObject?.mapValues { (key, value) ->
            val pair = value as? JsonObject
                ?: throw IllegalArgumentException("Expected JsonObject for key: $key")
            val first: Double = pair["first"]?.jsonPrimitive?.double
                ?: throw IllegalArgumentException("Missing 'first' field in object for key: $key")
            val second: Int = pair["second"]?.jsonPrimitive?.int
                ?: throw IllegalArgumentException("Missing 'second' field in object for key: $key")
            first to second
        }?.mapKeys { (key, _) ->
            key.toLong()
        }
            ?.toMutableMap()
            ?: mutableMapOf()

        this.timeToPuzzleClearNCount = data["timeToPuzzleClearNCount"]?.jsonObject?.mapValues { (key, value) ->
            val pair = value as? JsonObject
                ?: throw IllegalArgumentException("Expected JsonObject for key: $key")
            // Unlike the CPM maps, "first" is an Int here, so a value like 4.2 throws.
            val first: Int = pair["first"]?.jsonPrimitive?.int
                ?: throw IllegalArgumentException("Missing 'first' field in object for key: $key")
            val second: Int = pair["second"]?.jsonPrimitive?.int
                ?: throw IllegalArgumentException("Missing 'second' field in object for key: $key")
            first to second
        }?.mapKeys { (key, _) ->
            key.toLong()
        }
            ?.toMutableMap()
            ?: mutableMapOf()

        this.last100PuzzleType =
            data["last100PuzzleType"]?.jsonArray?.map {
                // contentOrNull is null only for JSON null, so non-string primitives are kept as
                // their text, e.g. 7 becomes "7" and true becomes "true".
                it.jsonPrimitive.contentOrNull
                    ?: throw IllegalArgumentException("Null value found for type: ${String::class.simpleName}")
            }
                ?.toMutableList()
                ?: mutableListOf()

        this.last100PuzzleClearTime =
            data["last100PuzzleClearTime"]?.jsonArray?.map {
                // intOrNull accepts 12 and "12" but returns null for 12.5, which then throws.
                it.jsonPrimitive.intOrNull
                    ?: throw IllegalArgumentException("Null value found for type: ${Int::class.simpleName}")
            }
                ?.toMutableList()
                ?: mutableListOf()

        this.last100PuzzleClearInterstitialRelation =
            data["last100PuzzleClearInterstitialRelation"]?.jsonArray?.map {
                // Same rules as the clear-time list: each element must be integer text.
                it.jsonPrimitive.intOrNull
                    ?: throw IllegalArgumentException("Null value found for type: ${Int::class.simpleName}")
            }
                ?.toMutableList()
                ?: mutableListOf()

        // Parse crashesPerDauData
        this.crashesPerDauData =
            data["crashesDataPerDauDay"]?.jsonArray?.map { pairElement ->
                (pairElement as? JsonArray
                    ?: throw IllegalArgumentException("Expected JsonArray for pair element")).let { array ->
                    require(array.size == 2) { "Expected pair array to have exactly 2 elements" }
                    // Each element must be a two-item array of integers, e.g. [[3, 120]] gives the
                    // pair (3, 120); [[3]] or [[3, 120, 5]] fail the require above with
                    // IllegalArgumentException.
                    array[0].jsonPrimitive.int to array[1].jsonPrimitive.int
                }
            }
                ?.toMutableList()
                ?: mutableListOf()
    }
}
