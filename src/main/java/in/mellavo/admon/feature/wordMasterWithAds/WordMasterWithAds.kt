/*
 * Gates a word-puzzle ad feature behind an experiment variant and exposes per-flow tile numbers to
 * session data. initialize feeds last-week puzzle clears into the shared WordMasterWithAdsRuntime.
 * loadRuntime then picks a runtime string by variant and has the runtime parse it, and
 * updateEligibility turns the parsed minimum-day values into three flags for the gated,
 * double-reward and auto-trigger flows. getSessionData later reads those flags and the runtime's
 * sorted tile lists. The eligibility tracking and the session payload both happen only on the
 * first session of the day.
 */
package `in`.mellavo.admon.feature.wordMasterWithAds

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlin.math.round

class WordMasterWithAds: FeatureInterface {
    /**
     * Set true for any non-zero variant, even when parsing later fails, so getSessionData can
     * still attach an empty object.
     */
    private var featureEnabled = false
    private val wordMasterWithAdsRuntime = WordMasterWithAdsRuntime()
    private var isUserEligibleForDoubleRewardFlow = false
    private var isUserEligibleForGatedFlow = false
    private var isUserEligibleForAutoTriggerFlow = false
    /**
     * Guards every eligibility flag, so a runtime that set some fields before a parse error never
     * makes a flow eligible.
     */
    private var runtimesParsedCorrectly = false


    override suspend fun initialize() {
        Logger.d("Feature:", "wordMaster: initialize")
        // these are the correct last 7 days not last 7 day including today
        val dMinusNthDay = MediationUtil.getDMinusNthDayMidnightTimestamp(1)
        val dMinusNthDay7th = MediationUtil.getDMinusNthDayMidnightTimestamp(7)
        val historicalClient = AdmonMediation.instance.featureController.historicalClient
        // Only the clear count is kept; the second value of the pair is discarded.
        val (totalPuzzleClears, _) = historicalClient.getPuzzleClearDetailsLastNDays(dMinusNthDay7th, dMinusNthDay)
        // Must be set before loadRuntime, because the runtime divides this count by active days
        // while parsing; swapping these steps would average a zero count.
        wordMasterWithAdsRuntime.totalPuzzleClears = totalPuzzleClears
        runtimesParsedCorrectly = loadRuntime()
        if (AdmonMediation.instance.applicationData.firstSessionOfTheDay && runtimesParsedCorrectly) {
            updateEligibility()
            // The gate, double and auto-trigger tile lists are each joined with "@", and the
            // fourth value packs clears per active day rounded to two decimals with the bucket,
            // e.g. 3.1666 becomes 316.66, rounds to 317, giving "3.17@1".
            TrackingManager.instance.track(
                "ad_tracking_max",
                "word_master", "eligibility", wordMasterWithAdsRuntime.gateTileNumbers.joinToString("@"),
                wordMasterWithAdsRuntime.doubleTileNumbers.joinToString("@"),
                (round(wordMasterWithAdsRuntime.clearsPerDauDays.times(100))
                    .div(100)).toString() + "@" + wordMasterWithAdsRuntime.clearBucket,
                wordMasterWithAdsRuntime.autoTriggerTileNumbers.joinToString("@"),
            )
        }
    }

    override fun loadRuntime(): Boolean {
        val experimentVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_word_master")
        // Variant 0 is the control group: the feature stays disabled and nothing is parsed.
        if (experimentVariant == 0 ) {
            Logger.d("Feature:", "wordMaster: Feature in control")
            return false;
        }
        featureEnabled = true;
        // Variants other than 1 and 2 map to an empty key, and whatever that lookup returns is
        // still handed to the parser.
        val runtimeKey = when(experimentVariant) {
            1 -> {
                "admon_word_master_var1"
            }
            2 -> {
                "admon_word_master_var2"
            }
            else -> ""
        }
        val runtimeStr = AdmonMediation.instance.admonConfig.getRuntime(runtimeKey)
        val runtimesLoaded = wordMasterWithAdsRuntime.loadRuntimes(runtimeStr)
        // Reports the parse outcome together with the raw string and the runtime's toString
        // summary.
        FeatureHealth.checkRuntime("WordMasterWithAds", runtimesLoaded, runtimeStr, wordMasterWithAdsRuntime.toString())
        return runtimesLoaded
    }

    override suspend fun updateEligibility() {
        val calendarDay = AdmonMediation.instance.applicationData.calendarDay
        // A flow is eligible once calendarDay reaches its minimum, with -1 meaning the flow is
        // off: for a minimum of 3, day 2 is not eligible and day 3 is.
        isUserEligibleForGatedFlow = runtimesParsedCorrectly && wordMasterWithAdsRuntime.gateLogicMinDiff != -1 && calendarDay >= wordMasterWithAdsRuntime.gateLogicMinDiff
        isUserEligibleForDoubleRewardFlow = runtimesParsedCorrectly && wordMasterWithAdsRuntime.doubleLogicMinDiff != -1 && calendarDay >= wordMasterWithAdsRuntime.doubleLogicMinDiff
        isUserEligibleForAutoTriggerFlow = runtimesParsedCorrectly && wordMasterWithAdsRuntime.autoTriggerLogicMinDiff != -1 && calendarDay >= wordMasterWithAdsRuntime.autoTriggerLogicMinDiff
    }

    fun getSessionData(data: JsonObject): JsonObject {
        // send session data when the feature is enabled, on the first session of the day
        if (!featureEnabled || !AdmonMediation.instance.applicationData.firstSessionOfTheDay) {
            return data
        }
        // On success a new object is returned with any existing wordMasterWithAds entry replaced;
        // the input object is left as it was.
        try {
            val wordMasterWithAdsData = buildJsonObject {
                // Each key is added only for an eligible flow, so with no eligible flow an empty
                // object is still attached.
                if (isUserEligibleForGatedFlow) {
                    put("gtn", JsonArray(wordMasterWithAdsRuntime.gateTileNumbers.map {
                        JsonPrimitive(it)
                    }))
                }
                if (isUserEligibleForDoubleRewardFlow) {
                    put("drtn", JsonArray(wordMasterWithAdsRuntime.doubleTileNumbers.map {
                        JsonPrimitive(it)
                    }))
                }
                if (isUserEligibleForAutoTriggerFlow) {
                    put("attn", JsonArray(wordMasterWithAdsRuntime.autoTriggerTileNumbers.map {
                        JsonPrimitive(it)
                    }))
                }
            }
            // get a mutable copy of the data map
            val dataMap = data.toMutableMap()
            // add the wordMasterWithAdsData to the dataMap
            dataMap["wordMasterWithAds"] = wordMasterWithAdsData
            // convert the dataMap to a JsonObject and return
            return JsonObject(dataMap)
        } catch (e: Exception) {
            // log the error and return the original data map
            Logger.e("Feature:", "wordMaster: error in sending session data", e)
            return data
        }
    }


}
