/*
 * Keeps per-user state for a custom ad adapter across three ad formats: banner, interstitial and
 * rewarded. For each format it holds a flow string, a tracking flag, the sampling rate behind that
 * flag and a request counter. It also holds a map of request counters keyed by ad unit id.
 * loadCustomAdapterUserData fills the fields from a JSON string stored under one settings key
 * through DataBaseHelper, and saveCustomAdapterUserDataToFile writes them back under the same key.
 * Counters only change in memory, so a save must follow increments for the counts to survive, and
 * a load must come first or they start from their defaults.
 */
package `in`.mellavo.admon.feature.customAdapter.config.userData

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.getBase36EncodedString
import kotlin.collections.emptyMap
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Holds all state in plain mutable fields with no synchronization.
 */
class CustomAdapterUserData {

    /**
     * Flow strings start empty and are replaced on load only when their key is present in the
     * stored JSON.
     */
    private var customAdapterFlowForBanners: String = ""
    private var customAdapterFlowForInterstitial: String = ""
    private var customAdapterFlowForRewarded: String = ""

    fun getCustomAdapterFlowForBanners(): String = customAdapterFlowForBanners
    fun setCustomAdapterFlowForBanners(flow: String) { customAdapterFlowForBanners = flow }
    fun getCustomAdapterFlowForInterstitial(): String = customAdapterFlowForInterstitial
    fun setCustomAdapterFlowForInterstitial(flow: String) { customAdapterFlowForInterstitial = flow }
    fun getCustomAdapterFlowForRewarded(): String = customAdapterFlowForRewarded
    fun setCustomAdapterFlowForRewarded(flow: String) { customAdapterFlowForRewarded = flow }



    /**
     * Flags start false and are set either by a sampling draw in setExternalFlowSamplingRate or by
     * a stored value on load.
     */
    private var shouldTrackExternalFlowBanner: Boolean = false
    private var shouldTrackExternalFlowInterstitial: Boolean = false
    private var shouldTrackExternalFlowRewarded: Boolean = false

    /**
     * Counters start at 0, so an ad type with no requests looks the same as an unknown type in
     * getExternalWFRequestIdForAdType.
     */
    private var externalWFBannerRequestId: Int = 0
    private var externalWFInterstitialRequestId: Int = 0
    private var externalWFRewardedRequestId: Int = 0

    /**
     * -1.0 marks a rate that was never set, so the first real rate always differs from it and
     * triggers a sampling draw.
     */
    private var externalFlowSamplingRateBanner: Double = -1.0
    private var externalFlowSamplingRateInterstitial: Double = -1.0
    private var externalFlowSamplingRateRewarded: Double = -1.0

    /**
     * An ad unit with no entry has no counted requests; the whole map is saved as one nested JSON
     * string.
     */
    private val externalFlowAdUnitRequestId = mutableMapOf<String, Int>()

    /**
     * Takes string codes, unlike the Int codes 1, 2 and 3 used elsewhere, and "w2e" selects the
     * rewarded flag. Any other string returns true.
     */
    fun getShouldTrackExternalFlow(adType: String) : Boolean {
        when (adType) {
            "banner" -> {
                return shouldTrackExternalFlowBanner
            }
            "interstitial" -> {
                return shouldTrackExternalFlowInterstitial
            }
            "w2e" -> {
                return shouldTrackExternalFlowRewarded
            }
        }
        return true
    }

    /**
     * The draw is sticky: a new decision is made only when the rate for that type differs from the
     * stored one. Example: rate 0.25 and a random 0.4371 truncated to 0.43 gives 0.43 < 0.25,
     * which is false, so tracking is off until a different rate arrives. A rate of 1.0 always
     * enables tracking because the draw is below 1.0, and a rate of 0 never does.
     */
    fun setExternalFlowSamplingRate(externalFlowSamplingRate: Double, adType: Int) {
        try {
            // Random value in [0, 1) truncated to two decimals
            val randomSamplingRate = (Random.nextDouble() * 100).toInt() / 100.0
            // Int codes: 1 is interstitial, 2 is banner and 3 is rewarded. Other values draw a
            // random number but change nothing.
            if (adType == 1) {
                // A rate restored by a load also counts as unchanged here, so the stored flag is
                // kept across sessions.
                if (externalFlowSamplingRateInterstitial == externalFlowSamplingRate)
                    return
                externalFlowSamplingRateInterstitial = externalFlowSamplingRate
                shouldTrackExternalFlowInterstitial =
                    (randomSamplingRate < externalFlowSamplingRate)
            } else if (adType == 2) {
                if (externalFlowSamplingRateBanner == externalFlowSamplingRate)
                    return
                externalFlowSamplingRateBanner = externalFlowSamplingRate
                shouldTrackExternalFlowBanner = (randomSamplingRate < externalFlowSamplingRate)
            } else if (adType == 3) {
                if (externalFlowSamplingRateRewarded == externalFlowSamplingRate)
                    return
                externalFlowSamplingRateRewarded = externalFlowSamplingRate
                shouldTrackExternalFlowRewarded = (randomSamplingRate < externalFlowSamplingRate)
            }
        } catch (e: Exception) {
            // Errors are reported through the config's exception logger and not rethrown.
            AdmonMediation.getInstance().getAdmonConfig().logException(Exception("mediation log: max: customAdapter: setExternalFlowSamplingRate: error in setting the sampling rate for external flow adType: $adType and error is: $e"))
        }
    }

    /**
     * Unknown codes are logged and yield 0.
     */
    fun getExternalWFRequestIdForAdType(adType: Int): Int {
        return when (adType) {
            1 -> {
                externalWFInterstitialRequestId
            }
            2 -> {
                externalWFBannerRequestId
            }
            3 -> {
                externalWFRewardedRequestId
            }
            else -> {
                Logger.d("Debug:", "mediation log: max: customAdapter: getExternalWFRequestIdForAdType: no match found for: $adType")
                0
            }
        }
    }

    /**
     * Increments only the in-memory counter; Kotlin Int arithmetic wraps silently past
     * Int.MAX_VALUE.
     */
    fun incrementExternalWFRequestIdForAdType(adType: Int) {
        when (adType) {
            1 -> {
                externalWFInterstitialRequestId++
            }
            2 -> {
                externalWFBannerRequestId++
            }
            3 -> {
                externalWFRewardedRequestId++
            }
            else -> {
                Logger.d("Debug:", "mediation log: max: customAdapter: setExternalWFRequestIdForAdType: no match found for: $adType")
            }
        }
    }

    /**
     * Each key is applied only if present, so missing keys keep the current values. If a value has
     * the wrong type, such as a non-boolean track flag, the accessor throws and the outer catch
     * ends the read. Fields applied before that key stay set, and later ones keep their old
     * values. isFirstSessionOfDay is not read in this body.
     */
    private fun readDataFromJson(jsonObject: JsonObject?, isFirstSessionOfDay: Boolean) {
        try {
            jsonObject?.let {
                it["bn_flow"]?.jsonPrimitive?.content?.let { value ->
                    customAdapterFlowForBanners = value
                }
                it["it_flow"]?.jsonPrimitive?.content?.let { value ->
                    customAdapterFlowForInterstitial = value
                }
                it["rv_flow"]?.jsonPrimitive?.content?.let { value ->
                    customAdapterFlowForRewarded = value
                }

                it["ext_bn_track"]?.jsonPrimitive?.boolean?.let { value ->
                    shouldTrackExternalFlowBanner = value
                }
                it["ext_bn_sample_rate"]?.jsonPrimitive?.double?.let { value ->
                    externalFlowSamplingRateBanner = value
                }
                it["ext_bn_req_id"]?.jsonPrimitive?.int?.let { value ->
                    externalWFBannerRequestId = value
                }

                it["ext_it_track"]?.jsonPrimitive?.boolean?.let { value ->
                    shouldTrackExternalFlowInterstitial = value
                }
                it["ext_it_sample_rate"]?.jsonPrimitive?.double?.let { value ->
                    externalFlowSamplingRateInterstitial = value
                }
                it["ext_it_req_id"]?.jsonPrimitive?.int?.let { value ->
                    externalWFInterstitialRequestId = value
                }

                it["ext_rv_track"]?.jsonPrimitive?.boolean?.let { value ->
                    shouldTrackExternalFlowRewarded = value
                }
                it["ext_rv_sample_rate"]?.jsonPrimitive?.double?.let { value ->
                    externalFlowSamplingRateRewarded = value
                }
                it["ext_rv_req_id"]?.jsonPrimitive?.int?.let { value ->
                    externalWFRewardedRequestId = value
                }

                // The value is a JSON object stored as a string, so it is parsed a second time.
                // Its entries are merged into the existing map without clearing it. Its own catch
                // means a bad value only skips this map. An entry that fails midway still leaves
                // the earlier entries merged.
                it["ext_ad_unit_req_id"]?.jsonPrimitive?.content?.let { value ->
                    try {
                        val jsonObject = Json.parseToJsonElement(value).jsonObject
                        jsonObject.forEach { (k, v) ->
                            externalFlowAdUnitRequestId[k] = v.jsonPrimitive.int
                        }
                    } catch (e: Exception) {
                        Logger.d("Debug:","Error parsing ext_ad_unit_req_id: $e")
                    }
                }

            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().getAdmonConfig().logException(Exception("mediation log: max: customAdapter: readDataFromJson: error in reading the user data: $e"))
        }
    }

    /**
     * Uses the same keys that readDataFromJson reads, so a save followed by a load restores every
     * field. On failure it returns an empty object; saving that object and loading it later
     * changes nothing.
     */
    private fun getUserDataJSONObject(): JsonObject {
        try {
            return buildJsonObject {
                put("bn_flow", customAdapterFlowForBanners)
                put("it_flow", customAdapterFlowForInterstitial)
                put("rv_flow", customAdapterFlowForRewarded)

                put("ext_bn_track", shouldTrackExternalFlowBanner)
                put("ext_bn_sample_rate", externalFlowSamplingRateBanner)
                put("ext_bn_req_id", externalWFBannerRequestId)

                put("ext_it_track", shouldTrackExternalFlowInterstitial)
                put("ext_it_sample_rate", externalFlowSamplingRateInterstitial)
                put("ext_it_req_id", externalWFInterstitialRequestId)

                put("ext_rv_track", shouldTrackExternalFlowRewarded)
                put("ext_rv_sample_rate", externalFlowSamplingRateRewarded)
                put("ext_rv_req_id", externalWFRewardedRequestId)

                //Build the externalFlowAdUnitRequestId map
                val externalFlowAdUnitRequestIdJson = buildJsonObject {
                    externalFlowAdUnitRequestId.forEach { (key, value) ->
                        put(key, value)
                    }
                }
                // Stored as a string, for example a map with unitA at 3 becomes the text
                // {"unitA":3}, which is why the read side takes .content and parses it again.
                put("ext_ad_unit_req_id", externalFlowAdUnitRequestIdJson.toString())
            }.also {
                Logger.d("Debug:","mediation log: max: customAdapter: getUserDataJSONObject save user data: $it")
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().getAdmonConfig().logException(Exception("mediation log: max: customAdapter: getUserDataJSONObject: error in creating json object for the user data: $e"))
            return JsonObject(emptyMap())
        }
    }


    /**
     * When no setting is stored, the fields keep their defaults. A decode error is logged and
     * leaves them untouched.
     */
    fun loadCustomAdapterUserData(isFirstSessionOfDay: Boolean) {
        try {
            val settingFromDatabase = DataBaseHelper.getFromSettings("custom_adapter_user_data_store")
            Logger.d("Mediation: Max: Feature:","ECA: reading data from settings:")
            settingFromDatabase?.let {
                Logger.d("Mediation: Max: Feature:","ECA: reading data from settings: 2: $it")
                // Throws if the stored text is not a JSON object, which the catch below handles.
                val userDataJson = Json.decodeFromString<JsonObject>(it)
                Logger.d("Mediation: Max: Feature:","ECA: reading data from settings: finalJson: $userDataJson")
                readDataFromJson(userDataJson, isFirstSessionOfDay)
            }
        } catch (e: Exception) {
            Logger.e("Mediation: Max: Feature:", "ECA: error in reading user data:", e)
        }
    }

    /**
     * Overwrites whatever is stored under the key with a full snapshot of the current fields.
     */
    fun saveCustomAdapterUserDataToFile() {
        try {
            val userDataJSONObject = getUserDataJSONObject()
            val dataToBeSaved = Json.encodeToString(JsonObject.serializer(), userDataJSONObject)
            Logger.d("Mediation: Max: Feature:","ECA: saving user data string: $dataToBeSaved")
            // Uses the same key that loadCustomAdapterUserData reads.
            DataBaseHelper.saveToSettings(
                "custom_adapter_user_data_store",
                dataToBeSaved
            )
            Logger.d("Mediation: Max: Feature:","ECA: saved user data")
        } catch (e: Exception) {
            Logger.e("Mediation: Max: Feature:", "ECA: error in storing user data:", e)
        }
    }

    /**
     * A unit with no entry starts at 1, and later calls add one: first call gives 1, second gives
     * 2. A stored value of -1 is treated like a missing entry and also becomes 1.
     */
    fun incrementRequestIdForAdUnit(maxAdUnitId: String) {
        val requestId = externalFlowAdUnitRequestId[maxAdUnitId] ?: -1
        if (requestId == -1) {
            externalFlowAdUnitRequestId[maxAdUnitId] = 1
        } else {
            externalFlowAdUnitRequestId[maxAdUnitId] = requestId + 1
        }
    }

    /**
     * Units never incremented return the literal "-1" without encoding. Otherwise the decimal text
     * of the count, such as "35", is passed through getBase36EncodedString.
     */
    fun getEncodedRequestIdForAdUnit(maxAdUnitId: String): String {
        val requestId = externalFlowAdUnitRequestId[maxAdUnitId] ?: -1
        if (requestId == -1) {
            return "-1"
        }
        return requestId.toString().getBase36EncodedString()
    }
}
