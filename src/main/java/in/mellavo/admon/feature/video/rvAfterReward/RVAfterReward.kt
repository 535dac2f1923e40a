/*
 * Decides whether a popup is offered after a rewarded video and which type, by adding flags to
 * JSON payloads it is handed. initialize loads runtime settings picked by an experiment variant
 * and resets per-day counters. It then turns on the meter popup and/or watch-button-only mode from
 * calendar-day, payer-flag and engagement checks. For each request, getRvAfterRewardData decides
 * show and type. onPuzzleClear counts down the gap before the next meter popup, and
 * onPopupDismissed counts W2e actions from a meter popup. Gap and daily count live in the shared
 * mediationData; the shown-popup flags stay here.
 */
package `in`.mellavo.admon.feature.video.rvAfterReward

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class RVAfterReward: FeatureInterface {
    /**
     * Enable flags are only ever set true during eligibility updates, so calling initialize again
     * cannot switch a mode off.
     */
    private var isMeterPopupEnabled = false
    private var isW2eAdButtonOnlyEnabled = false
    private var isDelayedCrossButtonEnabled = false

    /**
     * Set by canShowRvAfterRewardPopup and cleared by getRvAfterRewardPopupType, so it only hands
     * the meter decision from one call to the next; showingMeterPopup instead stays set until a
     * dismissal or the next show check.
     */
    private var showMeterPopup = false
    // for tracking the popup shown was meter or not.
    private var showingMeterPopup = false

    private val rvAfterRewardRuntime = RVAfterRewardRuntime()
    override suspend fun initialize() {
        Logger.d("Feature:", "RVAfterReward: initialize")
        val canThisFeatureRun = loadRuntime()
        if (!canThisFeatureRun) {
            return
        }
        updateSessionValues()
        updateEligibility()
        if (isFeatureEnabled())
            updateDelayedCrossButtonEligibility()
    }

    override fun loadRuntime(): Boolean {
        val runtimeExpKeyVar1 = "aw2e_multi_bonus_var1"
        val runtimeExpKeyVar2 = "aw2e_multi_bonus_var2"
        var rvAfterRewardsRuntimeData =
            AdmonMediation.instance.admonConfig.getRuntime(runtimeExpKeyVar1)

        val rvAfterRewardsRuntimeData2 =
            AdmonMediation.instance.admonConfig.getRuntime(runtimeExpKeyVar2)

        // Both variant strings must be present even though only one is used, otherwise the feature
        // stays off whatever the variant.
        if (!MediationUtil.isValidString(rvAfterRewardsRuntimeData) ||
            !MediationUtil.isValidString(rvAfterRewardsRuntimeData2))
            return false

        val runtimeExpKey = "admon_w2e_multi_bonus"
        val experimentVariant =
            AdmonMediation.instance.admonConfig.getExperimentVariant(runtimeExpKey)
        // Variant 1 keeps var1 data, 2 switches to var2, and any other variant passes an empty
        // string to the runtime parser.
        when (experimentVariant) {
            1 -> {}
            2 -> rvAfterRewardsRuntimeData =
                rvAfterRewardsRuntimeData2
            else -> rvAfterRewardsRuntimeData = ""
        }

        val canLoadRuntime =
            rvAfterRewardRuntime.loadRuntime(rvAfterRewardsRuntimeData)
        FeatureHealth.checkRuntime(
            "RVAfterReward",
            canLoadRuntime,
            rvAfterRewardsRuntimeData,
            rvAfterRewardRuntime.toString()
        )
        return canLoadRuntime
    }

    private fun updateSessionValues() {
        Logger.d("Feature:", "RVAfterReward: updateSessionValues")
        // Both day counters restart on the first session of each day, before eligibility is
        // computed.
        if (AdmonMediation.instance.applicationData.firstSessionOfTheDay){
            AdmonMediation.instance.mediation.mediationData.numW2eDoneFromPopupForDay = 0
            AdmonMediation.instance.mediation.mediationData.popupShownPuzzleGap = 0
        }
    }

    override suspend fun updateEligibility() {
        Logger.d("Feature:", "RVAfterReward: updateEligibility")
        updateMeterPopupEnabled()
        updateW2eAdButtonOnlyEnabled()
        if (isFeatureEnabled())
            Logger.d("Feature:", "RVAfterReward: feature enabled")
    }

    private fun updateDelayedCrossButtonEligibility() {
        if (!FeatureUtil.isUserCalendarDayEligible(rvAfterRewardRuntime.minDiffCrossDelay))
            return
        if (!FeatureUtil.isUserPayerFlagEligible(rvAfterRewardRuntime.delayEnablePayerFlag))
            return
        isDelayedCrossButtonEnabled = true
    }

    private suspend fun updateMeterPopupEnabled() {
        if (!FeatureUtil.isUserCalendarDayEligible(rvAfterRewardRuntime.mpEligibleDiff))
            return
        if (!FeatureUtil.isUserPayerFlagEligible(rvAfterRewardRuntime.mpPayerFlag))
            return

        // The window runs from midnight engagementDays days back to midnight one day back, so
        // today is excluded.
        val endDayTs: Long = MediationUtil.getDMinusNthDayMidnightTimestamp(1)
        val startDayTs: Long =
            MediationUtil.getDMinusNthDayMidnightTimestamp(rvAfterRewardRuntime.engagementDays.toLong())
        val dauCount: Int =
            AdmonMediation.instance.featureController.historicalClient.getDauDaysLastNDays(
                startTimeStamp = startDayTs, endTimeStamp = endDayTs
            )
        val w2eCount: Int =
            AdmonMediation.instance.featureController.historicalClient.getImpsCountLastNDays(
                adType = 3, startTimeStamp = startDayTs, endTimeStamp = endDayTs
            )
        // Enabled when ad type 3 impressions per active day stay under w2eEligibility: dauCount 5
        // and w2eCount 2 give 0.4, enabled at a threshold of 0.5. With dauCount 0 the ratio is
        // skipped and it is enabled.
        if (dauCount > 0 && w2eCount.toDouble() / dauCount >= rvAfterRewardRuntime.w2eEligibility)
            return

        isMeterPopupEnabled = true
    }

    private fun updateW2eAdButtonOnlyEnabled() {
        if (!FeatureUtil.isUserCalendarDayEligible(rvAfterRewardRuntime.wabEligibleDiff))
            return
        if (!FeatureUtil.isUserPayerFlagEligible(rvAfterRewardRuntime.wabPayerFlag))
            return
        isW2eAdButtonOnlyEnabled = true
    }

    fun isFeatureEnabled(): Boolean {
        return isMeterPopupEnabled || isW2eAdButtonOnlyEnabled
    }

    private fun canShowRvAfterRewardPopup(): Boolean {
        // Both flags are cleared on every call, so an undismissed meter popup does not carry into
        // this decision.
        showMeterPopup = false
        showingMeterPopup = false
        if (isMeterPopupEnabled) {
            // Needs the gap to have run out and the day's popup W2e count under
            // dailyPopupGrantLimit; showing stores popupGapPuzzle + 1, e.g. 2 stores 3, blocking
            // meter popups until onPuzzleClear brings it to 0.
            if (AdmonMediation.instance.mediation.mediationData.popupShownPuzzleGap <= 0 &&
                AdmonMediation.instance.mediation.mediationData.numW2eDoneFromPopupForDay < rvAfterRewardRuntime.dailyPopupGrantLimit
            ) {
                AdmonMediation.instance.mediation.mediationData.popupShownPuzzleGap =
                    rvAfterRewardRuntime.popupGapPuzzle + 1
                showMeterPopup = true
                showingMeterPopup = true
                return true
            }
        }
        // When the meter is enabled but blocked, button-only mode still lets a popup show.
        if (isW2eAdButtonOnlyEnabled)
            return true
        return false
    }

    private fun getRvAfterRewardPopupType(): Int {
        // Must run after canShowRvAfterRewardPopup in the same request, since it consumes the flag
        // that call set; -1 means no popup type.
        if (showMeterPopup) {
            showMeterPopup = false
            // 'return 1' for meter v1 and 'return 2' for meter v2
            if (rvAfterRewardRuntime.uiMeterSwitch == 1) return 1
            else return 2
        }
        if (isW2eAdButtonOnlyEnabled) {
            // 'return 3' for v1 and 'return 4' for v2
            if (rvAfterRewardRuntime.uiWatchButtonSwitch == 1) return 3
            else return 4
        }
        return -1
    }

    fun getRvAfterRewardData(data: JsonObject): JsonObject {
        if (!isFeatureEnabled())
            return data
        var modifiedPayloadData = data
        try {
            // The show check changes shared gap state even if building the payload then throws and
            // the original data is returned.
            val canShowRvAfterPopup = canShowRvAfterRewardPopup()
            val rvAfterPopupType: Int = getRvAfterRewardPopupType()

            val mutablePayload: MutableMap<String, JsonElement> =
                modifiedPayloadData.toMutableMap()
            mutablePayload["rvAfterPopup"] = JsonPrimitive(canShowRvAfterPopup)
            mutablePayload["rvAfterPopupType"] = JsonPrimitive(rvAfterPopupType)
            modifiedPayloadData = JsonObject(mutablePayload)
        } catch (e: Exception) {
            Logger.e("Feature:", "RVAfterReward error in sending json data", e)
            return data
        }
        return modifiedPayloadData
    }

    fun getSessionData(data: JsonObject): JsonObject {
        if (!isFeatureEnabled())
            return data
        var modifiedPayloadData = data
        try {
            val rvAfterRewardJson = buildJsonObject {
                put("rvAfterRewardMultipliers", JsonArray(rvAfterRewardRuntime.bonusRewardMultipliers.map { JsonPrimitive(it) }))
                put("rvAfterNeedleSpeed", JsonPrimitive(rvAfterRewardRuntime.bonusNeedleSpeed))
                // Cross delay and button-only close are sent as 0 unless the delayed cross button
                // checks passed.
                put("rvAfterCrossDelay", JsonPrimitive( if (isDelayedCrossButtonEnabled) rvAfterRewardRuntime.crossDelay else 0))
                put("rvAfterOnlyButtonClose", JsonPrimitive( if (isDelayedCrossButtonEnabled) rvAfterRewardRuntime.onlyButtonClose else 0))
                put("rvAfterCoinGrantAnim", JsonPrimitive(rvAfterRewardRuntime.coinGrantAnimation))
                put("rvAfterButtonPulsation", JsonPrimitive(rvAfterRewardRuntime.w2eButtonPulsation))
            }
            val mutablePayload: MutableMap<String, JsonElement> =
                modifiedPayloadData.toMutableMap()
            mutablePayload["rvAfterReward"] = rvAfterRewardJson
            modifiedPayloadData = JsonObject(mutablePayload)
        } catch (e: Exception) {
            Logger.e("Feature:", "RVAfterReward error in sending session data", e)
            return data
        }
        return modifiedPayloadData
    }

    fun onPuzzleClear() {
        // Counts down per cleared puzzle and pins any negative value back to 0.
        if (AdmonMediation.instance.mediation.mediationData.popupShownPuzzleGap > 0)
            AdmonMediation.instance.mediation.mediationData.decPopupShownPuzzleGap()
        else
            AdmonMediation.instance.mediation.mediationData.popupShownPuzzleGap = 0
    }

    fun onPopupDismissed(data: JsonObject) {
        // A missing key becomes an empty string and a JSON null becomes null; neither matches
        // below, so both are logged as invalid.
        val action: String? = if (data.containsKey("dismissAction")) {
            data["dismissAction"]?.jsonPrimitive?.contentOrNull
        } else
            ""

        if (action == "w2e_trigger") {
            // Only a W2e from a meter popup counts toward the daily limit, once per shown popup; a
            // w2e_trigger from the button-only popup changes nothing.
            if (showingMeterPopup) {
                showingMeterPopup = false
                AdmonMediation.instance.mediation.mediationData.incNumW2eDoneFromPopupForDay()
                return
            }
        } else if (action != "close")
            Logger.w(
                "Feature:",
                "Invalid key passed for dismiss action in rv after reward"
            )
    }

}
