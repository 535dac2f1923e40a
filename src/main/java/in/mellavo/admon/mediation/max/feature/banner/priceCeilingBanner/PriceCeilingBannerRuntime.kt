/*
 * Holds the settings for a banner price-ceiling feature and fills them from one of two sources.
 * loadRuntime reads a runtime string: it splits on "##" into candidates and takes the first one
 * whose variant list passes FeatureUtil.isUserVariantEligible(2, ...). toJson writes every field
 * except runtimeId to a JsonObject, and parseJson reads that object back. When a scalar key is
 * missing, parseJson uses the field initializers as defaults. toString joins the same nine values
 * with colons.
 */
package `in`.mellavo.admon.mediation.max.feature.banner.priceCeilingBanner

import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class PriceCeilingBannerRuntime {
    /**
     * These initial values match the fallbacks in parseJson (2, 10, 1.0, 0.0), so a missing JSON
     * key gives the same value as an object that was never loaded.
     */
    var maxCPMFloor = 0.0
    var eligibleDayNum = 2
    var cpmCeilRefreshPercentage = 10
    var minCPMCeil = 1.0
    /**
     * Bucket ids taken from runtime part 2, which is split on "_"; they stay as strings.
     */
    var impressionBuckets : List<String>  = mutableListOf()
    /**
     * Filled from runtime part 3, written as "id^count" entries joined by "&"; if an id repeats,
     * associate keeps the last count.
     */
    var minBannerImpsFromEligibleDay : Map<String, Int> = HashMap()
    var lastNumBannerImpsForCPMCalculation : Map<String, Int> = HashMap()
    // id -> (bucket -> [multiplier, multiplier])
    var bannerCPMMultipliers : Map<String, Map<String, List<Double>>> = HashMap()
    /**
     * Has the same shape as bannerCPMMultipliers and comes from runtime part 6. Lists built by
     * loadRuntime always have two values, but parseJson accepts arrays of any length.
     */
    var priceFloorCPMMultipliers : Map<String, Map<String, List<Double>>> = HashMap()
    /**
     * Index of the chosen candidate in the "##" split, or -1 if none. loadRuntime's result is
     * based on it, and toJson and parseJson neither write nor read it.
     */
    var runtimeId : Int = -1

    /**
     * Each candidate has at least ten colon-separated parts, for example
     * "0_1:3:a_b:x^5:x^10:x=a^1.0_2.0|b^1.5_3.0:x=a^0.5_1.0:10:1.0:0.5". Parts beyond the tenth
     * are ignored.
     */
    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: loadRuntime: runtimeData - $runtimeData")
        try {
            val runtimes: List<String> = runtimeData.split("##")
            // Split returns one element when there is no "##", so the string must contain at least
            // one "##", even if it carries only one runtime.
            if (runtimes.size < 2) {
                return false
            }
            // Candidates are checked in order, and the break below stops at the first eligible
            // one, so later eligible candidates are ignored.
            for (i in runtimes.indices){
                if(MediationUtil.isValidString(runtimes[i])){
                    val runtime : List<String> = runtimes[i].split(":")
                    // A short candidate fails the whole load, even when a later candidate would
                    // have been eligible.
                    if (runtime.size < 10) {
                        return false
                    }
                    // A non-numeric variant throws NumberFormatException, which the catch turns
                    // into false.
                    val userVariants: List<Int> = runtime[0].split("_").map { it.toInt() }
                    val isUserEligible = FeatureUtil.isUserVariantEligible(2, userVariants)
                    if (isUserEligible) {
                        // Fields are assigned in order. If a later part fails to parse, the fields
                        // assigned before it keep their new values while the method returns false.
                        runtimeId = i
                        eligibleDayNum = runtime[1].toInt()
                        impressionBuckets = runtime[2].split("_")
                        // Destructuring needs at least two "^" pieces: "x" alone throws and makes
                        // the load fail, and any pieces after the second are dropped.
                        minBannerImpsFromEligibleDay = runtime[3].split("&").associate {
                            val (id, value) = it.split("^")
                            id to value.toInt()
                        }
                        lastNumBannerImpsForCPMCalculation = runtime[4].split("&").associate {
                            val (id, value) = it.split("^")
                            id to value.toInt()
                        }
                        // Each entry is "id=bucket^a_b" with buckets joined by "|". For example,
                        // "x=a^1.0_2.0|b^1.5_3.0" gives x -> {a=[1.0, 2.0], b=[1.5, 3.0]}. A third
                        // "_" value is dropped, and fewer than two throws.
                        bannerCPMMultipliers = runtime[5].split("&").associate {
                            val (id, value) = it.split("=")
                            id to value.split("|").associate { value ->
                                val (bucketId, multiplier) = value.split("^")
                                val (first, second) = multiplier.split("_").map { m -> m.toDouble() }
                                bucketId to mutableListOf(first, second)
                            }
                        }
                        // Uses the same grammar as part 5.
                        priceFloorCPMMultipliers = runtime[6].split("&").associate {
                            val (id, value) = it.split("=")
                            id to value.split("|").associate { value ->
                                val (bucketId, multiplier) = value.split("^")
                                val (first, second) = multiplier.split("_").map { m -> m.toDouble() }
                                bucketId to mutableListOf(first, second)
                            }
                        }
                        // Parts 7 to 9 are plain numbers, and a malformed one fails the load.
                        cpmCeilRefreshPercentage = runtime[7].toInt()
                        minCPMCeil = runtime[8].toDouble()
                        maxCPMFloor = runtime[9].toDouble()
                        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: Runtime: eligibleDiff $eligibleDayNum")
                        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: Runtime: impressionBuckets $impressionBuckets")
                        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: Runtime: minBannerImpsFromEligibleDay $minBannerImpsFromEligibleDay")
                        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: Runtime: lastNumBannerImpsForCPMCalculation $lastNumBannerImpsForCPMCalculation")
                        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: Runtime: bannerCPMMultipliers $bannerCPMMultipliers")
                        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: Runtime: priceFloorCPMMultipliers $priceFloorCPMMultipliers")
                        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: Runtime: cpmCeilRefreshPercentage $cpmCeilRefreshPercentage")
                        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: Runtime: minCPMCeil $minCPMCeil")
                        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: Runtime: maxCPMFloor $maxCPMFloor")
                        break
                    }
                }
            }
        }
        catch (e: Exception) {
            Logger.e("Mediation: Max: Feature:", "PriceCeilingBanner: Could not parse runtime of CachingMultipleBanner", e)
            return false
        }
        // Returns true only once runtimeId holds the index of a candidate whose fields were
        // assigned.
        return runtimeId != -1
    }

    /**
     * The collections are encoded through kotlinx serializers. If encoding throws, the catch logs
     * the error and the object keeps only the keys put before the failure.
     */
    fun toJson(): JsonObject {
        return buildJsonObject {
            try {
                put("impressionBuckets", Json.encodeToJsonElement( impressionBuckets))
                put("minBannerImpsFromEligibleDay", Json.encodeToJsonElement(minBannerImpsFromEligibleDay))
                put("lastNumBannerImpsForCPMCalculation", Json.encodeToJsonElement(lastNumBannerImpsForCPMCalculation))
                put("bannerCPMMultipliers", Json.encodeToJsonElement(bannerCPMMultipliers))
                put("priceFloorCPMMultipliers", Json.encodeToJsonElement(priceFloorCPMMultipliers))
                put("eligibleDayNum", eligibleDayNum)
                put("cpmCeilRefreshPercentage", cpmCeilRefreshPercentage)
                put("minCPMCeil", minCPMCeil)
                put("maxCPMFloor", maxCPMFloor)
            } catch (e: Exception) {
                Logger.e("Mediation: Max: Feature:", "PriceCeilingBanner: Error while parsing data to json pcb runtimes")
            }
        }
    }

    /**
     * Does the reverse of toJson. A null element inside a collection throws
     * IllegalArgumentException, which this method does not catch, so fields assigned before that
     * point keep their new values.
     */
    fun parseJson(data: JsonObject) {
        eligibleDayNum = data["eligibleDayNum"]?.jsonPrimitive?.intOrNull ?:  2
        cpmCeilRefreshPercentage = data["cpmCeilRefreshPercentage"]?.jsonPrimitive?.intOrNull ?: 10
        minCPMCeil = data["minCPMCeil"]?.jsonPrimitive?.doubleOrNull ?: 1.0
        maxCPMFloor = data["maxCPMFloor"]?.jsonPrimitive?.doubleOrNull ?: 0.0
        impressionBuckets = data["impressionBuckets"]?.jsonArray?.map { it.jsonPrimitive.contentOrNull ?: throw IllegalArgumentException("Null value found for type: String") }?.toMutableList() ?: mutableListOf()
        minBannerImpsFromEligibleDay = data["minBannerImpsFromEligibleDay"]?.jsonObject?.mapValues { it.value.jsonPrimitive.intOrNull ?: throw IllegalArgumentException("Null value found for type: Int") }?.toMutableMap() ?: HashMap()
        lastNumBannerImpsForCPMCalculation = data["lastNumBannerImpsForCPMCalculation"]?.jsonObject?.mapValues { it.value.jsonPrimitive.intOrNull ?: throw IllegalArgumentException("Null value found for type: Int") }?.toMutableMap() ?: HashMap()
        // Each id must map to an object of bucket -> number array. For example,
        // {"x":{"a":[1.0,2.0]}} gives x -> {a=[1.0, 2.0]}. A wrong shape throws
        // IllegalArgumentException naming the key.
        bannerCPMMultipliers = data["bannerCPMMultipliers"]?.jsonObject?.mapValues { entry ->
        val jsonObject = entry.value as? JsonObject ?: throw IllegalArgumentException("Expected JsonObject for key: ${entry.key}")
        jsonObject.mapValues { innerEntry ->
        (innerEntry.value as? JsonArray
            ?: throw IllegalArgumentException("Expected JsonArray for key: ${innerEntry.key}"))
            .map { it.jsonPrimitive.doubleOrNull ?: throw IllegalArgumentException("Null value found for type: Double") }
            .toMutableList()}.toMutableMap()}?.toMutableMap() ?: HashMap()

        // Uses the same shape and checks as bannerCPMMultipliers.
        priceFloorCPMMultipliers = data["priceFloorCPMMultipliers"]?.jsonObject?.mapValues { entry ->
        val jsonObject = entry.value as? JsonObject ?: throw IllegalArgumentException("Expected JsonObject for key: ${entry.key}")
        jsonObject.mapValues { innerEntry ->
            (innerEntry.value as? JsonArray
            ?: throw IllegalArgumentException("Expected JsonArray for key: ${innerEntry.key}"))
            .map { it.jsonPrimitive.doubleOrNull ?: throw IllegalArgumentException("Null value found for type: Double") }
            .toMutableList()
        }.toMutableMap()}?.toMutableMap() ?: HashMap()

    }

    /**
     * Lists print as [a, b] and maps as {x=5}, and the leading variant part is not included, so
     * loadRuntime cannot parse this output back.
     */
    override fun toString() : String {
        return "$eligibleDayNum:$impressionBuckets:$minBannerImpsFromEligibleDay:$lastNumBannerImpsForCPMCalculation:$bannerCPMMultipliers:$priceFloorCPMMultipliers:$cpmCeilRefreshPercentage:$minCPMCeil:$maxCPMFloor"
    }
}
