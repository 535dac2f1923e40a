/*
 * Works out, for paying users, how many extra rewarded-video caps and rewards to grant, then
 * reports the choice to the host app and to tracking. initialize loads one of two config strings,
 * chosen by experiment variant, and checks eligibility by days since install and payer status.
 * Enabled users get caps either right away or after a remote payer-score request. Users whose
 * config fails to load, or who are not eligible, get control-group tracking instead, which may
 * also fetch the score. State is shared through mediationData, where a prediction of -1.0 means no
 * score, and through the three cap fields that calculateValues writes and sendDataToApplication
 * reads.
 */
package `in`.mellavo.admon.feature.video.rvCoolDownPayers

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth.checkEligibility
import `in`.mellavo.admon.health.FeatureHealth.checkRuntime
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.DownloadManager
import `in`.mellavo.admon.util.DownloadManagerCallback
import `in`.mellavo.admon.util.FeatureUtil.isUserCalendarDayEligible
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.MediationUtil.getMidnightTimestamp
import `in`.mellavo.admon.util.MediationUtil.isValidJSONObject
import `in`.mellavo.admon.util.MediationUtil.isValidString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlin.math.max

internal class RVCoolDownPayers : FeatureInterface {

    /**
     * Set to true only in updateEligibility when every check passes; nothing in this class sets it
     * back to false.
     */
    private var isFeatureEnabled: Boolean = false
    /**
     * Parsed from the selected config string by loadRuntime; calculateValues reads its parallel
     * arrays at one shared bucket index.
     */
    private val rvCoolDownPayersRuntime = (RVCoolDownPayersRuntime())
    /**
     * Cap increment chosen by calculateValues: either the base cap or the larger of the model cap
     * and the base cap. It stays at its previous value if calculateValues returns early on a bad
     * bucket.
     */
    private var incrementCapsUsed: Int = 0
    /**
     * Extra caps and their reward; both are zero unless the runtime's additionalCapSwitch is 1.
     */
    private var additionalCapsUsed: Int = 0
    private var additionalRewardUsed: Int = 0

    /**
     * Order matters: eligibility reads minDaysFromInstall from the runtime, so the runtime must
     * load first. When loading fails, eligibility is never evaluated, so the feature stays
     * disabled and only control tracking runs. updateSessionValues may start a network request, so
     * caps can reach the app after this method has returned.
     */
    override suspend fun initialize() {
        Logger.d("Feature:", "RVCoolDownPayers: initialize")
        val isRuntimeLoaded = loadRuntime()
        if (!isRuntimeLoaded) {
            sendControlGroupTracking()
            return
        }
        updateEligibility()
        if (isFeatureEnabled()) {
            updateSessionValues()
            updateEligibilityForTracking()
        } else {
            sendControlGroupTracking()
        }
    }

    /**
     * Both variant strings must be valid even though only one is used. Variant 1 picks var1,
     * variant 2 picks var2, and any other variant passes an empty string on to the runtime parser,
     * which then decides the result.
     */
    override fun loadRuntime(): Boolean {
        var runtime = AdmonMediation.instance.admonConfig.getRuntime("admon_payer_rv_cooldown_var1")
        val runtime2 = AdmonMediation.instance.admonConfig.getRuntime("admon_payer_rv_cooldown_var2")
        if (!isValidString(runtime) || !isValidString(runtime2)) return false

        runtime =
            when (AdmonMediation.instance.admonConfig.getExperimentVariant("admon_payer_rv_cooldown")) {
                1 -> {
                    runtime
                }

                2 -> {
                    runtime2
                }

                else -> {
                    ""
                }
            }

        // The parsed runtime's text is passed with the raw string for health reporting; the
        // parser's boolean is returned unchanged.
        val isRuntimeLoaded = rvCoolDownPayersRuntime.loadRuntime(runtime)
        checkRuntime(
            "RVPayerCoolDown",
            isRuntimeLoaded,
            runtime,
            rvCoolDownPayersRuntime.toString()
        )
        return isRuntimeLoaded
    }

    override suspend fun updateEligibility() {
        Logger.d("Feature:", "RVCoolDownPayers: updateEligibility")

        val reason = StringBuilder()
        val value = StringBuilder()

        var isEligible = true

        if (!isUserCalendarDayEligible(rvCoolDownPayersRuntime.minDaysFromInstall)) {
            isEligible = false
            reason.append("calendar_day@")
            value.append(AdmonMediation.instance.applicationData.calendarDay).append("@")
        }

        //If non payer then do not run feature
        if (!AdmonMediation.instance.applicationData.payerStatus) {
            isEligible = false
            reason.append("payer_flag@")
            value.append(AdmonMediation.instance.applicationData.payerStatus).append("@")
        }

        // Called for eligible users too, with empty reason and value strings.
        checkEligibility(
            "RVPayerCoolDown", isEligible, reason.toString(), value.toString()
        )

        if (!isEligible) return
        isFeatureEnabled = true
        Logger.d("Feature:", "RVCoolDownPayers: feature enabled")
    }

    /**
     * A stored prediction of 0.0 is rewritten to -1.0, the value calculateValues treats as "no
     * score". Then one of three paths runs. The first skips the server and computes caps right
     * away. The second computes caps from the stored scores. The third fetches the score remotely;
     * its callbacks call calculateValues on both success and failure.
     */
    private fun updateSessionValues() {
        if (AdmonMediation.instance.mediation.mediationData.dsModelFirstPayerPrediction == 0.0) {
            AdmonMediation.instance.mediation.mediationData.dsModelFirstPayerPrediction = -1.0
        }
        if (AdmonMediation.instance.mediation.mediationData.dsModelCurrentPayerPrediction == 0.0) {
            AdmonMediation.instance.mediation.mediationData.dsModelCurrentPayerPrediction = -1.0
        }
        // In test mode this recent-purchase shortcut is skipped, so test users with a recent
        // purchase still reach the switch check or the request. Forcing the current score to -1.0
        // makes calculateValues choose the base cap.
        if (!AdmonMediation.instance.admonConfig.testMode() && AdmonMediation.instance.applicationData.lastPurchaseDay <= 3) {
            // If last purchase was in the last 3 days, then bypass server call
            AdmonMediation.instance.mediation.mediationData.dsModelCurrentPayerPrediction = -1.0
            calculateValues()
        } else if (rvCoolDownPayersRuntime.dSModelSwitch == 0) {
            calculateValues()
        } else {
            getDsModelScore()
        }
    }


    /**
     * The sampling flag lives in mediationData. It is drawn again only when it is still -1
     * (undecided) or when the runtime's failureSamplingRate differs from the stored fraction.
     * Otherwise the earlier decision is kept.
     */
    private fun updateEligibilityForTracking() {
        val rvCoolDownPayersTrackingFraction = rvCoolDownPayersRuntime.failureSamplingRate
        Logger.d(
            "Feature:",
            "RVCoolDownPayers: updateEligibilityForTracking: flag - " + AdmonMediation.instance.mediation.mediationData.rvCoolDownPayersTrackingFlag
        )
        if (AdmonMediation.instance.mediation.mediationData.rvCoolDownPayersTrackingFlag != -1 && rvCoolDownPayersTrackingFraction == AdmonMediation.instance.mediation.mediationData.rvCoolDownPayersTrackingFraction) return
        AdmonMediation.instance.mediation.mediationData.rvCoolDownPayersTrackingFraction = rvCoolDownPayersTrackingFraction
        // The draw is one of 101 values from 0.00 to 1.00. With a fraction of 0.1, the values 0.00
        // to 0.10 pass, which is 11 of 101. A fraction of 0 never samples, and a fraction of 1 or
        // more always does.
        val randomFraction = (0..100).random() / 100.0
        val flag = (rvCoolDownPayersTrackingFraction > 0 && randomFraction <= rvCoolDownPayersTrackingFraction)
        Logger.d(
            "Feature:",
            "RVCoolDownPayers: updateEligibilityForTracking: updated flag - $flag"
        )
        // Stored as 1 or 0, so -1 keeps meaning "not yet decided".
        AdmonMediation.instance.mediation.mediationData.rvCoolDownPayersTrackingFlag = if (flag) 1 else 0
    }

    /**
     * Asks payerScore/get for this game, environment and client, sending trackingId() as syncId. A
     * response is accepted only if c is "payerScore", a is "get" and s is true. Its d object must
     * hold in m a JSON string whose id is a non-empty string, sc a number and lu a long timestamp.
     */
    private fun getDsModelScore() {
        val userHashParams = AdmonMediation.instance.admonConfig.userHashParams()
        val gameId = AdmonMediation.instance.admonConfig.gameId()
        val clientId = AdmonMediation.instance.applicationData.clientId
        val syncId = AdmonMediation.instance.admonConfig.trackingId()
        val url =
            if (AdmonMediation.instance.admonConfig.testMode()) "https://staging.service.example/admon/rest" else "https://prod.service.example/admon/rest"
        val params = mutableMapOf(
            "gid" to gameId.toString(),
            "env" to MediationUtil.getEnvString(),
            "cli" to clientId.toString(),
            "syncId" to syncId,
        )
        DownloadManager.sendRequest(
            url, "payerScore", "get",
            params, userHashParams, object : DownloadManagerCallback {

                override fun onSuccess(data: String) {
                    Logger.d("Feature:", "RVCoolDownPayers: fetchRuntime: downloaded data $data")

                    if (!isValidString(data)) {
                        onFailure("")
                        return
                    }
                    // An unparsable body goes to onFailure, which still calls calculateValues, so
                    // caps are computed on failure paths as well.
                    val obj = try { Json.parseToJsonElement(data).jsonObject } catch (e: Exception) { onFailure(""); return }
                    var success = false
                    if (isValidJSONObject(obj)) {
                        val apiName = obj?.get("c")?.jsonPrimitive?.contentOrNull

                        if (apiName == "payerScore") {
                            val apiMethod = obj?.get("a")?.jsonPrimitive?.contentOrNull
                            if (apiMethod == "get") {
                                success = obj?.get("s")?.jsonPrimitive?.booleanOrNull == true
                                if (success) {
                                    if (obj?.get("d")?.jsonObject != null) {
                                        // Config is download successfully
                                        Logger.d(
                                            "Feature:",
                                            "RVCoolDownPayers: fetchRuntime: config is successfully downloaded $obj"
                                        )

                                        // Check if downloaded config is valid or not
                                        var isDownloadedConfigValid = true

                                        val objPayload = obj?.get("d")?.jsonObject ?: buildJsonObject { }

                                        val modelJsonString = objPayload["m"]?.jsonPrimitive?.contentOrNull ?: ""

                                        if (!isValidString(modelJsonString)) {
                                            onFailure("")
                                            return
                                        }
                                        val modelJson = try { Json.parseToJsonElement(modelJsonString).jsonObject } catch (e: Exception) { onFailure(""); return }

                                        if (isValidJSONObject(modelJson)) {

                                            val modelVersion = modelJson?.get("id")?.jsonPrimitive?.contentOrNull
                                            if (!isValidString(modelVersion)) isDownloadedConfigValid = false

                                            val modelScore = modelJson?.get("sc")?.jsonPrimitive?.doubleOrNull
                                            if (modelScore == null) isDownloadedConfigValid = false

                                            val modelDownloadTimeStamp = modelJson?.get("lu")?.jsonPrimitive?.longOrNull
                                            if (modelDownloadTimeStamp == null) isDownloadedConfigValid =
                                                false

                                            if (isDownloadedConfigValid) {

                                                // Both timestamps are cut to midnight before
                                                // comparing. The score is used only if the model was
                                                // updated on or after the last purchase day. For
                                                // example, a purchase on day D and a model from day
                                                // D-1 leaves the stored current prediction
                                                // unchanged.
                                                val lastPurchaseDate =
                                                    getMidnightTimestamp(AdmonMediation.instance.admonConfig.purchaseTimestamp())
                                                val modelDownloadedDate =
                                                    getMidnightTimestamp(modelJson?.get("lu")?.jsonPrimitive?.longOrNull ?: 0L)

                                                // Check if score is valid?
                                                if (lastPurchaseDate <= modelDownloadedDate) {
                                                    AdmonMediation.instance.mediation.mediationData.dsModelCurrentPayerPrediction =
                                                        modelJson?.get("sc")?.jsonPrimitive?.doubleOrNull ?: -1.0

                                                }

                                                // Parse response and accordingly set global variables
                                                calculateValues()
                                                return
                                            }
                                        }
                                        // Reached when the model JSON is not a valid object or
                                        // when id, sc or lu is missing.
                                        onFailure("")
                                        return
                                    }
                                }
                            }
                        }
                    }
                    Logger.w("Feature:", "RVCoolDownPayers: Downloaded config is invalid $obj")
                    onFailure("")
                }

                // Also called directly from onSuccess for bad responses, in which case the logged
                // reason is empty. Only users with tracking flag 1 get the data-absent event;
                // calculateValues then runs with whatever predictions are stored.
                override fun onFailure(error: String?) {
                    Logger.w("Feature:", "RVCoolDownPayers: Config failed to download. Reason - $error")
                    if (AdmonMediation.instance.mediation.mediationData.rvCoolDownPayersTrackingFlag == 1) {
                        val dsModelFirstPayerPrediction = ""
                        val date = "data_absent"
                        val rvUsed = ""
                        val coins = "Previous session data not found"
                        val capApplied = ""
                        AdmonMediation.instance.mediation.trackAd(
                            "admon_payer_RV_cooldown",
                            dsModelFirstPayerPrediction,
                            date,
                            rvUsed,
                            coins,
                            capApplied
                        )
                    }
                    calculateValues()
                }
            }
        )
    }

    /**
     * The first prediction is set to the current score while it is still -1.0, so it keeps the
     * first score seen. Only baseRVCaps is bounds-checked, so dSRVCaps, dSModelThreshold,
     * additionalCapsCount and additionalCapsReward must each be at least as long.
     */
    private fun calculateValues() {
        val currentPayerScore = AdmonMediation.instance.mediation.mediationData.dsModelCurrentPayerPrediction

        if (AdmonMediation.instance.mediation.mediationData.dsModelFirstPayerPrediction == -1.0) {
            AdmonMediation.instance.mediation.mediationData.dsModelFirstPayerPrediction = currentPayerScore
        }

        val bucket = getPurchaseDiffDaysBucket()

        // An out-of-range bucket returns with no tracking and nothing sent to the app.
        if (bucket < 0 || bucket >= rvCoolDownPayersRuntime.baseRVCaps.size) return

        val baseRVCap = rvCoolDownPayersRuntime.baseRVCaps[bucket]
        val dsModelRVCap = rvCoolDownPayersRuntime.dSRVCaps[bucket]
        val modelThreshold = rvCoolDownPayersRuntime.dSModelThreshold[bucket]

        var predictionUsed = 0
        // The base cap applies when there is no score (-1.0), when the score meets the threshold,
        // or when the switch is off. Example: base 2, model cap 5, threshold 0.3 and score 0.1
        // give 5 with predictionUsed 1. With a model cap of 1 the result is 2 with predictionUsed
        // 0. Equal caps also count as predictionUsed 1.
        incrementCapsUsed = if (currentPayerScore == -1.0 || currentPayerScore >= modelThreshold || rvCoolDownPayersRuntime.dSModelSwitch == 0) {
            baseRVCap
        } else {
            if (max(dsModelRVCap, baseRVCap) == dsModelRVCap) predictionUsed = 1
            (max(dsModelRVCap, baseRVCap))
        }

        val additionalCapsCount = rvCoolDownPayersRuntime.additionalCapsCount[bucket]
        val additionalCapsReward = rvCoolDownPayersRuntime.additionalCapsReward[bucket]

        if (rvCoolDownPayersRuntime.additionalCapSwitch == 1) {
            additionalCapsUsed = additionalCapsCount
            additionalRewardUsed = additionalCapsReward
        } else {
            additionalCapsUsed = 0
            additionalRewardUsed = 0
        }

        val dsModelFirstPayerPrediction = AdmonMediation.instance.mediation.mediationData.dsModelFirstPayerPrediction
        val dsModelCurrentPayerPrediction = currentPayerScore
        val predictionsBuilder: StringBuilder = StringBuilder(dsModelFirstPayerPrediction.toString())
        predictionsBuilder.append("@").append(dsModelCurrentPayerPrediction).append("@").append(predictionUsed)
        val predictions = predictionsBuilder.toString()
        val date = "${AdmonMediation.instance.applicationData.calendarDay}@${AdmonMediation.instance.applicationData.lastPurchaseDay}"
        val rvUsed = "${AdmonMediation.instance.applicationData.prevSessionRVCapHit}@${AdmonMediation.instance.applicationData.prevSessionRVWatched}"
        val coins = AdmonMediation.instance.applicationData.prevSessionCoinGranted.toString()
        // Joins the config's videoLimit with the chosen increment and the extra caps, for example
        // "3@5@0".
        val capApplied = "${AdmonMediation.instance.admonConfig.videoLimit}@$incrementCapsUsed@$additionalCapsUsed"
        AdmonMediation.instance.mediation.trackAd("admon_payer_RV_cooldown", predictions, date, rvUsed, coins, capApplied)

        sendDataToApplication()
    }

    /**
     * Returns the first i for which lastPurchaseDay is at most purchaseDiffDays[i+1], or the last
     * index if there is none. For [0,3,7,14]: 2 days gives 0, 5 days gives 1 and 20 days gives 3.
     * A one-element array gives 0. An empty array gives -1, which calculateValues rejects.
     */
    private fun getPurchaseDiffDaysBucket(): Int {
        val diffDaysArray = rvCoolDownPayersRuntime.purchaseDiffDays
        val purchaseDiffDays = AdmonMediation.instance.applicationData.lastPurchaseDay
        var purchaseDiffDaysBucketApplied = -1
        val upperBoundRangeExclusive = diffDaysArray.size - 1
        for (i in 0 until upperBoundRangeExclusive) {
            if (purchaseDiffDays <= diffDaysArray[i + 1]) {
                purchaseDiffDaysBucketApplied = i
                break
            }
        }
        if (purchaseDiffDaysBucketApplied == -1) {
            purchaseDiffDaysBucketApplied = diffDaysArray.size - 1
        }
        return purchaseDiffDaysBucketApplied
    }

    /**
     * Sends the three cap fields as a JSON string. When featureListeners is null the safe call
     * sends nothing. Exceptions are logged, not rethrown.
     */
    private fun sendDataToApplication() {
        Logger.d("Feature:", "RVCoolDownPayers: sendDataToApplication incrementCapsUsed - $incrementCapsUsed additionalCapsUsed - $additionalCapsUsed additionalRewardUsed - $additionalRewardUsed")
        try {
            val obj = buildJsonObject {
                put("incrementCapsUsed", incrementCapsUsed)
                put("additionalCapsUsed", additionalCapsUsed)
                put("additionalRewardUsed", additionalRewardUsed)
            }
            AdmonMediation.instance.featureListeners?.rvCoolDownPayersData(obj.toString())
        } catch (e: Exception) {
            Logger.e("Feature:", "Could not send RV CoolDown Payers data to application", e)
        }
    }

    fun isFeatureEnabled() = isFeatureEnabled

    /**
     * Runs only for payers with a non-empty tracking id. A purchase within 3 days sends "-1"
     * without a request, and this check does not look at test mode. Otherwise the fetched score is
     * reported as the prediction field.
     */
    private fun sendControlGroupTracking() {
        if(AdmonMediation.instance.applicationData.payerStatus && isValidString(AdmonMediation.instance.admonConfig.trackingId())){
            if (AdmonMediation.instance.applicationData.lastPurchaseDay <= 3) {
                // If last purchase was in last 3 days bypass server call
                sendDefaultTracking("-1")
                return
            }

            val userHashParams = AdmonMediation.instance.admonConfig.userHashParams()
            val gameId = AdmonMediation.instance.admonConfig.gameId()
            val clientId = AdmonMediation.instance.applicationData.clientId
            // This path sends admonConfig.syncId(), while getDsModelScore sends trackingId() under
            // the same key.
            val syncId = AdmonMediation.instance.admonConfig.syncId()
            val url =
                if (AdmonMediation.instance.admonConfig.testMode()) "https://staging.service.example/admon/rest" else "https://prod.service.example/admon/rest"
            val params = mutableMapOf(
                "gid" to gameId.toString(),
                "env" to MediationUtil.getEnvString(),
                "cli" to clientId.toString(),
                "syncId" to syncId,
            )
            DownloadManager.sendRequest(
                url, "payerScore", "get",
                params, userHashParams, object : DownloadManagerCallback {

                    override fun onSuccess(data: String) {
                        Logger.d("Feature:", "RVCoolDownPayers: fetchRuntime: downloaded data $data")

                        if (!isValidString(data)) {
                            onFailure("")
                            return
                        }
                        val obj = try { Json.parseToJsonElement(data).jsonObject } catch (e: Exception) { onFailure(""); return }
                        var success = false
                        if (isValidJSONObject(obj)) {
                            val apiName = obj?.get("c")?.jsonPrimitive?.contentOrNull

                            if (apiName == "payerScore") {
                                val apiMethod = obj?.get("a")?.jsonPrimitive?.contentOrNull
                                if (apiMethod == "get") {
                                    success = obj?.get("s")?.jsonPrimitive?.booleanOrNull == true
                                    if (success) {
                                        if (obj?.get("d")?.jsonObject != null) {
                                            // Config is download successfully
                                            Logger.d(
                                                "Feature:",
                                                "RVCoolDownPayers: fetchRuntime: config is successfully downloaded $obj"
                                            )

                                            // Check if downloaded config is valid or not
                                            var isDownloadedConfigValid = true

                                            val objPayload = obj?.get("d")?.jsonObject ?: buildJsonObject { }

                                            val modelJsonString = objPayload["m"]?.jsonPrimitive?.contentOrNull ?: ""

                                            if (!isValidString(modelJsonString)) {
                                                onFailure("")
                                                return
                                            }
                                            val modelJson = try { Json.parseToJsonElement(modelJsonString).jsonObject } catch (e: Exception) { onFailure(""); return }

                                            if (isValidJSONObject(modelJson)) {

                                                val modelVersion = modelJson?.get("id")?.jsonPrimitive?.contentOrNull
                                                if (!isValidString(modelVersion)) isDownloadedConfigValid = false

                                                val modelScore = modelJson?.get("sc")?.jsonPrimitive?.doubleOrNull
                                                if (modelScore == null) isDownloadedConfigValid = false

                                                // Unlike the enabled path, lu is not required here,
                                                // and the score is reported without comparing it to
                                                // the purchase date.
                                                if (isDownloadedConfigValid) {
                                                    val payerPrediction = modelJson?.get("sc")?.jsonPrimitive?.doubleOrNull
                                                        ?: -1.0
                                                    sendDefaultTracking(payerPrediction.toString())
                                                    return
                                                }
                                            }
                                            onFailure("")
                                            return
                                        }
                                    }
                                }
                            }
                        }
                        Logger.w("Feature:", "RVCoolDownPayers: Downloaded config is invalid $obj")
                        onFailure("")
                    }

                    // Every failure, including a bad response, reports "-1" and ignores the
                    // reason.
                    override fun onFailure(error: String?) {
                        sendDefaultTracking("-1")
                    }
                }
            )
        }
    }

    /**
     * Control-group event: it carries the prediction and "calendarDay@lastPurchaseDay", and leaves
     * the RV, coins and cap fields empty.
     */
    private fun sendDefaultTracking(dsModelFirstPayerPrediction: String) {
        val date = "${AdmonMediation.instance.applicationData.calendarDay}@${AdmonMediation.instance.applicationData.lastPurchaseDay}"
        val rvUsed = ""
        val coins = ""
        val capApplied = ""
        AdmonMediation.instance.mediation.trackAd(
            "admon_payer_RV_cooldown",
            dsModelFirstPayerPrediction,
            date,
            rvUsed,
            coins,
            capApplied
        )
    }
}
