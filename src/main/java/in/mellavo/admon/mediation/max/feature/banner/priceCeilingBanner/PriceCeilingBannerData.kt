/*
 * Holds a user's price ceiling banner state and converts it to and from a kotlinx JSON object.
 * parseJson reads each scalar with a default of false, 0 or 0.0 when its key is missing or not of
 * the expected primitive kind. It rebuilds the two per-key maps and hands the nested runtime
 * object to PriceCeilingBannerRuntime. toJson writes back the keys that parseJson reads. Both
 * methods log exceptions instead of throwing them.
 */
package `in`.mellavo.admon.mediation.max.feature.banner.priceCeilingBanner

import `in`.mellavo.admon.util.Logger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * State of the Price Ceiling Banner feature
 */
class PriceCeilingBannerData {
    // Feature eligibility and state
    var isFeatureEligible = false
    var isFeatureEnabled = false

    // Current CPM ceiling and floor values
    var currentCPMCeil = 0.0
    var currentCPMFloor = 0.0
    
    // CPM buckets
    var currentCPMCeilBucket = 0.0
    var currentCPMFloorBucket = 0.0
    
    // Impression tracking
    var userNumBannerImpsForTheDay = 0
    /**
     * Each list holds CPM values under one key; the JSON form is an object of number arrays.
     */
    var bannerCPMPerImpressionForPCB: MutableMap<String, MutableList<Double>> = HashMap()
    var userBannerImpsFromEligibleDayForPCB: MutableMap<String, Int> = HashMap()
    
    // Runtime data
    var priceCeilingBannerRuntime: PriceCeilingBannerRuntime? = null

    /**
     * Fields are assigned in order, so a failure leaves earlier fields updated and later ones at
     * their old values. For example, a string inside one CPM array updates every scalar, but both
     * maps and the runtime keep their previous contents.
     */
    fun parseJson(data: JsonObject) {
        try {
            // jsonPrimitive throws when the value is an object or array, which sends control to
            // the catch block rather than falling back to the default.
            isFeatureEligible = data["isUserEligibleForPCBv2"]?.jsonPrimitive?.booleanOrNull ?: false
            isFeatureEnabled = data["hasFeatureStartedForPCBv2"]?.jsonPrimitive?.booleanOrNull ?: false
            userNumBannerImpsForTheDay = data["userNumBannerImpsForTheDay"]?.jsonPrimitive?.intOrNull ?: 0
            currentCPMCeilBucket = data["currentCPMCeilBucket"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            currentCPMFloorBucket = data["currentCPMFloorBucket"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            currentCPMCeil = data["currentCPMCeil"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            currentCPMFloor = data["currentCPMFloor"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            // Every value must be an array of non-null doubles
            bannerCPMPerImpressionForPCB = data["bannerCPMPerImpressionForPCBv2"]?.jsonObject?.mapValues { (key, value) ->
                (value as? JsonArray)?.map {
                    // doubleOrNull returns null for a JSON null or a non-numeric string, and that
                    // null turns into an exception. The whole map is then left unassigned.
                    it.jsonPrimitive.doubleOrNull
                        ?: throw IllegalArgumentException("Null value found for type: ${Double::class.simpleName}")
                }?.toMutableList() ?: throw IllegalArgumentException("Expected JsonArray for key: $key")
            }?.toMutableMap() ?: HashMap()

            // Every value must be a non-null int
            userBannerImpsFromEligibleDayForPCB = data["userBannerImpsFromEligibleDayForPCBv2"]?.jsonObject?.mapValues { (_, value) ->
                value.jsonPrimitive.intOrNull
                    ?: throw IllegalArgumentException("Null value found for type: ${Int::class.simpleName}")
            }?.toMutableMap() ?: HashMap()

            // The null check does not cover a value that is present but not an object: jsonObject
            // throws, and the exception is logged.
            if (data.containsKey("pcbv2RuntimeData") && data["pcbv2RuntimeData"]?.jsonObject != null) {
                // An existing runtime is reused, so its parseJson works on that object. If the key
                // is missing, the runtime is left untouched.
                if (priceCeilingBannerRuntime == null) priceCeilingBannerRuntime = PriceCeilingBannerRuntime()
                priceCeilingBannerRuntime!!.parseJson(data["pcbv2RuntimeData"]!!.jsonObject)
            }
        } catch (e: Exception) {
            Logger.e("Mediation: Max: Feature:", "PriceCeilingBanner: Could not parse price ceiling banner data from JSON", e)
        }
    }

    fun toJson(): JsonObject {
        return buildJsonObject {
            // Because the try sits inside the builder, a failure still returns an object holding
            // only the keys put before it.
            try {
                put("userBannerImpsFromEligibleDayForPCBv2", buildJsonObject {
                    userBannerImpsFromEligibleDayForPCB.forEach { (k, v) -> put(k, JsonPrimitive(v)) }
                })
                put("bannerCPMPerImpressionForPCBv2", buildJsonObject {
                    bannerCPMPerImpressionForPCB.forEach { (k, v) ->
                        put(k, buildJsonArray {
                            v.forEach { add(JsonPrimitive(it)) }
                        })
                    }
                })
                // JSON keys carry a v2 suffix that the property names lack; they must match the
                // keys parseJson reads.
                put("isUserEligibleForPCBv2", isFeatureEligible)
                put("hasFeatureStartedForPCBv2", isFeatureEnabled)
                put("userNumBannerImpsForTheDay", userNumBannerImpsForTheDay)
                put("currentCPMCeilBucket", currentCPMCeilBucket)
                put("currentCPMFloorBucket", currentCPMFloorBucket)
                put("currentCPMCeil", currentCPMCeil)
                put("currentCPMFloor", currentCPMFloor)
                // When the runtime is null the key is omitted, and parsing that output keeps
                // whatever runtime the receiver already has.
                priceCeilingBannerRuntime?.let {
                    put("pcbv2RuntimeData", it.toJson())
                }
            } catch (e: Exception) {
                Logger.e("Mediation: Max: Feature:", "PriceCeilingBanner: Could not parse json data for PCB", e)
            }
        }
    }
}
