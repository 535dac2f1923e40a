/*
 * Tracks a crash-based phase for the user and exposes that phase and values from the runtime
 * config to the mediation layer. initialize loads one experiment variant of the runtime config. If
 * that works, it requests the server crash count, recomputes the phase from the historical
 * client's crash-day totals, tracks the result, and writes the phase state back into the shared
 * applicationData, where the next calculation starts. The phase state has three parts: current
 * phase, previous phase, and a logic selector that is -1 for default progression, 1 for the revert
 * window and 2 for the memory window. Each phase change or reset also clears crash data locally
 * and on the server through FirebaseCrash, which runs only one request at a time.
 */
package `in`.mellavo.admon.feature.limitedAdTypesInit

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.DownloadManager
import `in`.mellavo.admon.util.DownloadManagerCallback
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Keeps the phase state in private fields while it is being calculated and copies it into
 * applicationData afterwards; initialize is the only entry point that changes it.
 */
class LimitedAdTypesInit : FeatureInterface {

    /**
     * Set to true only by updateEligibility, which initialize reaches only after the runtime has
     * loaded.
     */
    var isFeatureEnabled = false
        private set
    /**
     * The property's JVM getter is already named isFeatureEnabled, so this function needs a
     * different JVM name for both to compile.
     */
    @JvmName("isFeatureEnabledOf") fun isFeatureEnabled() = isFeatureEnabled

    private val limitedAdTypesInitRuntime = LimitedAdTypesInitRuntime()
    private val firebaseCrash = FirebaseCrash()

    /**
     * -1 means default progression, 1 means the revert-window check runs first, and 2 means the
     * memory-window check runs. Any other value takes the default path.
     */
    private var phaseLogicToRun = -1

    private var currentPhaseOfUser = 0
    private var previousPhaseOfUser = 0

    /**
     * Label sent with the flow tracking event. Each phase transition below overwrites it.
     */
    private var action = "default_phase"
    /**
     * Filled by calculateUserPhaseForTheSession over the runtime's dauDayWindow and reported
     * through getTrackO as crashes@crashDays.
     */
    private var numCrashDaysInDauDayWindow = 0
    private var numCrashesInDauDayWindow = 0


    /**
     * Order matters: the phase calculation indexes arrays held by the runtime, so it runs only
     * after loadRuntime returns true. On failure this returns without enabling the feature.
     */
    override suspend fun initialize() {
        Logger.d("Feature:", "LimitedAdTypes: initialize")
        if (loadRuntime()) {
            // loaded properly from runtime
        } else {
            return
        }

        checkAndUpdateUserPhaseForTheSession()
        updateEligibility()
    }

    /**
     * All four runtime strings must pass isValidString, or the stored phase is cleared and false
     * is returned. Variant 1 or 2 joins its country string and its base string with "##". For
     * example, variant 2 with country "X" and data "Y" gives "X##Y". Any other variant passes an
     * empty string, so the result then depends on how the runtime parser treats empty input.
     */
    override fun loadRuntime(): Boolean {

        val dataVersion1 =
            AdmonMediation.getInstance().admonConfig.getRuntime("admon_limited_ad_types_init_var1")
        val dataVersion2 =
            AdmonMediation.getInstance().admonConfig.getRuntime("admon_limited_ad_types_init_var2")
        val dataCountryVersion1 = AdmonMediation.getInstance().admonConfig.getRuntime(
            "admon_limited_ad_types_init_country_var1"
        )
        val dataCountryVersion2 = AdmonMediation.getInstance().admonConfig.getRuntime(
            "admon_limited_ad_types_init_country_var2"
        )
        var finalRuntime: String
        if (MediationUtil.isValidString(dataVersion1) && MediationUtil.isValidString(dataVersion2) &&
            MediationUtil.isValidString(dataCountryVersion1) && MediationUtil.isValidString(dataCountryVersion2)
        ) { // all runtime params are present. So we can proceed.

        } else {
            // Clearing applicationData means the next successful load starts from phase 0 with
            // default logic.
            resetPhaseValues()
            return false
        }

        val variant = AdmonMediation.getInstance().admonConfig.getExperimentVariant(
            "admon_limited_ad_types_init"
        )
        finalRuntime = "" // empty runtime for variants other than 1 and 2
        when(variant) {
            1 -> finalRuntime = dataCountryVersion1 + "##" + dataVersion1
            2 -> finalRuntime = dataCountryVersion2 + "##" + dataVersion2
        }

        val runtimeSuccess = limitedAdTypesInitRuntime.loadRuntime(finalRuntime)
        // Health is reported on both success and failure, with the raw string and the parsed
        // runtime.
        FeatureHealth.checkRuntime(
            "LimitedAdTypesInit",
            runtimeSuccess,
            finalRuntime,
            limitedAdTypesInitRuntime.toString()
        )
        if (!runtimeSuccess) {
            // The value is the stored phase, then "@", then "@previousPhase" only when the stored
            // logic is 2. Phase 3 with logic 2 and previous phase 2 gives "3@@2"; with any other
            // logic it gives "3@".
            val runtimeInfoS = "${AdmonMediation.getInstance().applicationData.currentPhase}" +
                    "@${if (AdmonMediation.getInstance().applicationData.phaseLogicToRun == 2) {
                       "@${AdmonMediation.getInstance().applicationData.previousPhase}" } else "" 
                    }"
            AdmonMediation.getInstance().mediation.track(
                event = "ad_crashes_bounce",
                category = "feature_eligibility",
                subCategory = "selective_de_init",
                action = "",
                desc = "Mismatch in runtime values",
                credits = "",
                value = runtimeInfoS
            )
        }
        return runtimeSuccess
    }

    /**
     * Enables the feature without any further condition.
     */
    override suspend fun updateEligibility() {
        Logger.d("Feature:", "LimitedAdTypes: updateEligibility")
        isFeatureEnabled = true
        Logger.d("Feature:", "LimitedAdTypes: feature enabled")
    }

    fun getCurrentPhase(): Int {
        return currentPhaseOfUser
    }

    fun getPhase1Strength(): Int {
        return limitedAdTypesInitRuntime.phase1Strength
    }

    fun getBannerRefreshRate(): Int {
        return limitedAdTypesInitRuntime.bannerRefreshRate
    }

    /**
     * These delegate to the public getters. trackS reads applicationData rather than the local
     * fields, so it reflects state only after checkAndUpdateUserPhaseForTheSession has stored it.
     */
    internal val currentPhase: Int get() = getCurrentPhase()
    internal val phase1Strength: Int get() = getPhase1Strength()
    internal val bannerRefreshRate: Int get() = getBannerRefreshRate()
    internal val trackO: String get() = getTrackO()
    internal val trackS: String get() = getTrackS()

    /**
     * Returns applicationData to phase 0, no previous phase, and default logic.
     */
    private fun resetPhaseValues() {
        AdmonMediation.getInstance().applicationData.currentPhase = 0
        AdmonMediation.getInstance().applicationData.previousPhase = 0
        AdmonMediation.getInstance().applicationData.phaseLogicToRun = -1
    }

    /**
     * gameId and clientId are read here only for the log line; FirebaseCrash reads its own copies
     * for the request.
     */
    private fun getCrashDataFromServer() {
        val gameId = AdmonMediation.getInstance().admonConfig.gameId()
        val clientId = AdmonMediation.getInstance().applicationData.clientId
        Logger.d("Feature:", "LimitedAdTypes: getCrashDataFromServer ${gameId}_$clientId")
        // send this intent to server for latest crash count
        firebaseCrash.getCrashDataFromServer()
    }

    /**
     * The steps must run in this order: tracking sends the action chosen during the calculation,
     * and applicationData is written last because the calculation reads the previous values from
     * it at its start. The phase step reads crash counts from historicalClient, which the
     * request's callback updates.
     */
    private fun checkAndUpdateUserPhaseForTheSession() {
        // fetch the number of crash days from server
        getCrashDataFromServer()
        // calculate phase based on crash days for the session
        calculateUserPhaseForTheSession()
        trackFlowLogicTracking()
        // update the phase in the application for other sessions in the same day
        AdmonMediation.getInstance().applicationData.phaseLogicToRun = phaseLogicToRun
        AdmonMediation.getInstance().applicationData.currentPhase = currentPhaseOfUser
        AdmonMediation.getInstance().applicationData.previousPhase = previousPhaseOfUser
    }

    /**
     * Loads the stored state, counts crash days and crashes over dauDayWindow, and then runs the
     * check for the stored logic. Logic 2 ends after its memory check. Logic 1, -1 and other
     * values then try a one-step promotion unless the phase is 4. For example, if crashDayDiff
     * starts [2, ...], the phase is 0 and there are 2 crash days, then 2 >= 2 moves the user to
     * phase 1 with previous phase 0 and logic 1.
     */
    private fun calculateUserPhaseForTheSession() {

        phaseLogicToRun = AdmonMediation.getInstance().applicationData.phaseLogicToRun
        currentPhaseOfUser = AdmonMediation.getInstance().applicationData.currentPhase
        previousPhaseOfUser = AdmonMediation.getInstance().applicationData.previousPhase

        numCrashDaysInDauDayWindow = AdmonMediation.getInstance().featureController.historicalClient.getTotalCrashDaysForDauDays(
            limitedAdTypesInitRuntime.dauDayWindow, "default_logic")

        numCrashesInDauDayWindow = AdmonMediation.getInstance().featureController.historicalClient.getTotalCrashesForDauDays(
            limitedAdTypesInitRuntime.dauDayWindow)

        // start with 0 and check if the user can move to 1
        // check in order of 1 -> 2 -> 3 -> 4

        // the logic stored at session start decides the flow below
        val phaseLogicAtStart = phaseLogicToRun

        // check for the logic to run
        when(phaseLogicAtStart) {
            1 -> {
                checkPhaseUpdateUsingPhaseRevertWindowLogic()
            }
            2 -> {
                checkPhaseUpdateUsingPhaseMemoryWindowLogic()
                Logger.d("Feature:", "LimitedAdTypes: current phase $currentPhaseOfUser")
                Logger.d("Feature:", "LimitedAdTypes: previous phase $previousPhaseOfUser")
                Logger.d("Feature:", "LimitedAdTypes: current window $phaseLogicToRun")
            }
        }

        // On the memory-window path the phase never advances further in the same session; only the
        // memory check can change it.
        if (phaseLogicAtStart == 2) {
            Logger.d("Feature:", "LimitedAdTypes: current phase $currentPhaseOfUser")
            Logger.d("Feature:", "LimitedAdTypes: previous phase $previousPhaseOfUser")
            Logger.d("Feature:", "LimitedAdTypes: current window $phaseLogicToRun")
            return
        }
        // Phase 4 is the highest phase this method promotes to; a shorter crashDayDiff can stop
        // promotion earlier.
        if (currentPhaseOfUser == 4) {
            Logger.d("Feature:", "LimitedAdTypes: current phase $currentPhaseOfUser")
            Logger.d("Feature:", "LimitedAdTypes: previous phase $previousPhaseOfUser")
            Logger.d("Feature:", "LimitedAdTypes: current window $phaseLogicToRun")
            return
        }
        Logger.d("Feature:", "LimitedAdTypes: total crash days for default window $numCrashDaysInDauDayWindow")

        // if user can move to 1 or next phase
        val phaseToMoveToIndex = if(limitedAdTypesInitRuntime.crashDayDiff.size<= currentPhaseOfUser ) -1 else limitedAdTypesInitRuntime.crashDayDiff[currentPhaseOfUser]
        if (phaseToMoveToIndex!=-1 && (numCrashDaysInDauDayWindow >= phaseToMoveToIndex )) {
            // user can move to next phase
            previousPhaseOfUser = currentPhaseOfUser
            // Promotion always moves exactly one phase, and it switches the logic to the revert
            // window so later sessions check whether the user should drop back.
            currentPhaseOfUser += 1
            phaseLogicToRun = 1
            action = "phase_change"
            // Crash data is cleared locally and on the server, so crash counting starts again
            // after the phase change.
            firebaseCrash.deleteCrashDataFromServer()  // used to reset the server count when the phase changes
        }
        // otherwise user remains the same
        Logger.d("Feature:", "LimitedAdTypes: current phase $currentPhaseOfUser")
        Logger.d("Feature:", "LimitedAdTypes: previous phase $previousPhaseOfUser")
        Logger.d("Feature:", "LimitedAdTypes: current window $phaseLogicToRun")
    }

    /**
     * A runtime flag of 0 clears all state. Otherwise it acts only when the current phase is 0,
     * which is what the revert step leaves. It counts crash days over
     * phaseMemoryWindow[previousPhase]. Any crash day there restores the earlier phase under
     * revert logic. For example, previous phase 2 with 1 crash day in the window gives phase 2,
     * previous phase 0 and logic 1. With no crash days, the memory is kept for a later session
     * unless the cases below apply.
     */
    private fun checkPhaseUpdateUsingPhaseMemoryWindowLogic() {
        // if user reverts to phase 0 carry the same phase forward
        if (limitedAdTypesInitRuntime.runPhaseMemoryWindowLogic == 0) {
            // reset the phase to 0

            currentPhaseOfUser = 0
            previousPhaseOfUser = 0
            phaseLogicToRun = -1
            action = "reset"
        } else {
            if (currentPhaseOfUser == 0) {
                action = "default_reverted"
                // check if the user requires to be carried forward to the previous phase
                val totalCrashDays = AdmonMediation.getInstance().featureController.historicalClient.getTotalCrashDaysForDauDays(
                    numDauDays = limitedAdTypesInitRuntime.phaseMemoryWindow[previousPhaseOfUser],
                    logicToRun = "phase_logic"
                )
                Logger.d("Feature:", "LimitedAdTypes: total crash days for phase memory window $totalCrashDays")
                // When there are more crash entries in total than the window length and none fall
                // inside the window, the remembered phase is dropped and the default logic
                // returns. The two conditions cannot both hold, because this one needs
                // totalCrashDays to be 0.
                if (AdmonMediation.getInstance().featureController.historicalClient.getTotalCrashesEntries() > limitedAdTypesInitRuntime.phaseMemoryWindow[previousPhaseOfUser]
                    && totalCrashDays == 0){
                    // reset the phase to 0
                    previousPhaseOfUser = 0
                    phaseLogicToRun = -1
                    action = "reset"
                }
                if (totalCrashDays > 0) {
                    // user requires to be carried forward to previous phase
                    currentPhaseOfUser = previousPhaseOfUser
                    previousPhaseOfUser = 0
                    phaseLogicToRun = 1
                    action = "phase_reverted_change"
                    firebaseCrash.deleteCrashDataFromServer()  // used to reset the server count when the phase changes
                }
            }
        }
    }


    /**
     * For a phase above 0, counts crash days over revertWindow[currentPhase]. With none, the user
     * drops to phase 0. When memory logic is enabled, the old phase is kept as previous and logic
     * 2 is set; otherwise everything is cleared. Because the stored logic was 1,
     * calculateUserPhaseForTheSession still runs its promotion check afterwards in the same call.
     */
    private fun checkPhaseUpdateUsingPhaseRevertWindowLogic() {
        // check if the user is carried forward or needs to revert to 0

        if (currentPhaseOfUser == 0) {
         // nothing More left on current window
        } else {
        // check if the user remains in the carried forward phase
            val totalCrashDays = AdmonMediation.getInstance().featureController.historicalClient.getTotalCrashDaysForDauDays(
                numDauDays = limitedAdTypesInitRuntime.revertWindow[currentPhaseOfUser],
                logicToRun = "revert_logic"
            )
            Logger.d("Feature:", "LimitedAdTypes: total crash days for phase revert window $totalCrashDays")
            // A count of zero or less means no crash day inside the revert window, so the user
            // drops back.
            if (totalCrashDays <= 0) {
                // user requires to be reset
                if (limitedAdTypesInitRuntime.runPhaseMemoryWindowLogic == 1) {
                    previousPhaseOfUser = currentPhaseOfUser
                    phaseLogicToRun = 2
                    action = "reverted"
                } else {
                    previousPhaseOfUser = 0
                    phaseLogicToRun = -1
                    action = "reset"
                }
                currentPhaseOfUser = 0
                firebaseCrash.deleteCrashDataFromServer()  // used to reset the server count when the phase changes
            }
        }
    }

    private fun trackFlowLogicTracking(){
        val category = "flow_logic"
        val subCategory  = "selective_de_init"
        val desc = ""
        val credits = ""
        val runtimeInfoS = "${currentPhaseOfUser}" +
                "@${(if(currentPhaseOfUser==1) getPhase1Strength().toString() else "") }" +
                "@${previousPhaseOfUser}"
        AdmonMediation.getInstance().mediation.track(
            event = "ad_crashes_bounce",
            category = category,
            subCategory = subCategory,
            action = action,
            desc = desc,
            credits = credits,
            value = runtimeInfoS
        )
    }

    /**
     * Both counts stay 0 until the phase calculation has run.
     */
    fun getTrackO(): String {
        return "$numCrashesInDauDayWindow@$numCrashDaysInDauDayWindow"
    }

    /**
     * Same format as the flow tracking value, but built from applicationData. It matches the local
     * fields only once checkAndUpdateUserPhaseForTheSession has stored them.
     */
    fun getTrackS(): String {
        return "${AdmonMediation.getInstance().applicationData.currentPhase}" +
                "@${(if(AdmonMediation.getInstance().applicationData.currentPhase==1) getPhase1Strength().toString() else "") }" +
                "@${AdmonMediation.getInstance().applicationData.previousPhase}"
    }

    /**
     * Allows one request at a time through reqInProgress. A get that arrives while a request is
     * running is dropped. A delete that arrives then is deferred through deletePending and sent
     * when the running request ends, from success or failure. Several deferred deletes collapse
     * into one.
     */
    class FirebaseCrash {
        private var reqInProgress = false
        private var deletePending = false

        fun getCrashDataFromServer() {

            val userHash = AdmonMediation.getInstance().admonConfig.userHashParams()
            val gameId = AdmonMediation.getInstance().admonConfig.gameId()
            val clientId = AdmonMediation.getInstance().applicationData.clientId
            val trackingId = AdmonMediation.getInstance().admonConfig.trackingId()

            Logger.d("Feature:", "LimitedAdTypes: getCrashDataFromServer $trackingId")

            // With no userHash or trackingId, nothing is sent, and no retry is scheduled.
            if (!MediationUtil.isValidString(userHash)) {
                return
            }
            if (!MediationUtil.isValidString(trackingId)) {
                return
            }

            // A running request, either a get or a delete, blocks a new get outright rather than
            // queuing it.
            if (reqInProgress) {
                return
            }

            val url: String = if (AdmonMediation.getInstance().admonConfig.testMode()){
                "https://staging.ads-backend.example/admon/rest"
            } else {
                "https://prod.ads-backend.example/admon/rest"
            }
            val params = mutableMapOf(
                "g" to gameId.toString(),
                "c" to clientId.toString(),
                "tr" to trackingId
            )

            Logger.d(
                "Feature:",
                "LimitedAdTypes: getCrashDataFromServer $url $params"
            )
            // The flag is set before sending, so any call made before a callback fires sees the
            // request as running.
            reqInProgress = true
            DownloadManager.sendRequest(
                url,
                "firebaseCrashes",
                "get",
                params,
                userHash,
                object : DownloadManagerCallback {
                    override fun onSuccess(data: String) {

                        Logger.d("Feature:", "LimitedAdTypes: getCrashDataFromServer: downloaded data $data")
                        // The flag is cleared first so that a deferred delete started below is not
                        // blocked.
                        reqInProgress = false
                        if (!MediationUtil.isValidString(data)) {

                            if (deletePending) {
                                deletePending = false
                                deleteCrashDataFromServer()
                            }
                            return
                        }

                        // Parse failures, including a body that is not a JSON object or a "d" that
                        // is not an object, are caught and only logged, so the deferred delete
                        // below still runs.
                        try {
                            val rData: JsonObject = Json.parseToJsonElement(data).jsonObject

                            // The response is accepted only if it echoes the firebaseCrashes
                            // command and the get action and carries an object under "d".
                            if (MediationUtil.isValidJSONObject(rData) && rData["c"]?.jsonPrimitive?.contentOrNull == "firebaseCrashes" && rData["a"]?.jsonPrimitive?.contentOrNull == "get" && rData["d"]?.jsonObject != null) {
                                Logger.d("Feature:", "LimitedAdTypes: getCrashDataFromServer: config is successfully downloaded $rData")
                                val responseData = rData["d"]?.jsonObject ?: buildJsonObject { }

                                // Missing or non-numeric fields fall back to 0.
                                val firebaseCrashCountFromServerS = responseData["crc"]?.jsonPrimitive?.intOrNull ?: 0
                                val lastCrashTimestampS = responseData["lc"]?.jsonPrimitive?.longOrNull ?: 0L

                                // This is the only place server crash data reaches
                                // historicalClient, which the phase calculation reads.
                                AdmonMediation.getInstance().featureController.historicalClient.updateCrashesData(
                                    crashTime = lastCrashTimestampS.toInt(),
                                    firebaseCrashCountFromServerS
                                )
                            } else {
                                // invalid config
                                Logger.w("Feature:", "LimitedAdTypes: getCrashDataFromServer: Downloaded config is invalid $rData")
                            }
                        } catch (e: Exception) {
                            Logger.w("Feature:", "LimitedAdTypes: getCrashDataFromServer: Error in Downloaded config")
                        }
                        // Runs on valid, invalid and unparseable responses alike.
                        if (deletePending) {
                            deletePending = false
                            deleteCrashDataFromServer()
                        }
                    }

                    // On failure nothing is retried, but the deferred delete is still sent.
                    override fun onFailure(error: String?) {
                        reqInProgress = false
                        Logger.w("Feature:", "LimitedAdTypes: Config failed to download. Reason - $error")
                        if (deletePending) {
                            deletePending = false
                            deleteCrashDataFromServer()
                        }
                    }
                })
        }

        /**
         * Local crash data is reset before any check, so it is cleared even when the server
         * request is skipped or deferred.
         */
        fun deleteCrashDataFromServer() {
            Logger.d("Feature:", "LimitedAdTypes: deleteCrashDataFromServer")
            // delete the crash data locally as we have requested data to be deleted from the server
            AdmonMediation.getInstance().featureController.historicalClient.resetCrashesDataForUser()

            val userHash = AdmonMediation.getInstance().admonConfig.userHashParams()
            val gameId = AdmonMediation.getInstance().admonConfig.gameId()
            val clientId = AdmonMediation.getInstance().applicationData.clientId
            val trackingId = AdmonMediation.getInstance().admonConfig.trackingId()


            if (!MediationUtil.isValidString(userHash)) {
                return
            }
            if (!MediationUtil.isValidString(trackingId)) {
                return
            }

            // Deferred rather than dropped; the running request's callback sends it.
            if (reqInProgress) {
                deletePending = true
                return
            }

            val url: String = if (AdmonMediation.getInstance().admonConfig.testMode()){
                "https://staging.ads-backend.example/admon/rest"
            } else {
                "https://prod.ads-backend.example/admon/rest"
            }
            val params = mutableMapOf(
                "g" to gameId.toString(),
                "c" to clientId.toString(),
                "tr" to trackingId
            )

            Logger.d(
                "Feature:",
                "LimitedAdTypes: deleteCrashDataFromServer $url $params"
            )
            reqInProgress = true
            // Uses the same URL and parameters as the get, with the action set to delete.
            DownloadManager.sendRequest(
                url,
                "firebaseCrashes",
                "delete",
                params,
                userHash,
                object : DownloadManagerCallback {
                    override fun onSuccess(data: String) {

                        Logger.d("Feature:", "LimitedAdTypes: deleteCrashDataFromServer: downloaded data $data")
                        reqInProgress = false
                        if (!MediationUtil.isValidString(data)) {
                            if (deletePending) {
                                deletePending = false
                                deleteCrashDataFromServer()
                            }
                            return
                        }

                        try {
                            val rData = Json.parseToJsonElement(data).jsonObject
                            // The delete response is only checked and logged; no local state
                            // depends on it.
                            if (MediationUtil.isValidJSONObject(rData) && rData["c"]?.jsonPrimitive?.contentOrNull == "firebaseCrashes" && rData["a"]?.jsonPrimitive?.contentOrNull == "delete" && rData["d"]?.jsonObject != null) {
                                Logger.d("Feature:", "LimitedAdTypes: deleteCrashDataFromServer: config is successfully downloaded")
                            } else {
                                // invalid config
                                Logger.w("Feature:", "LimitedAdTypes: deleteCrashDataFromServer:  Downloaded config is invalid")
                            }
                        } catch (e: Exception) {
                            Logger.w("Feature:", "LimitedAdTypes: deleteCrashDataFromServer: Error in Downloaded config")
                        }
                        // A delete requested while this one was running is sent now, so deletes
                        // keep chaining until none is pending.
                        if (deletePending) {
                            deletePending = false
                            deleteCrashDataFromServer()
                        }
                    }

                    override fun onFailure(error: String?) {
                        reqInProgress = false
                        Logger.w("Feature:", "LimitedAdTypes: Config failed to download. Reason - $error")
                        if (deletePending) {
                            deletePending = false
                            deleteCrashDataFromServer()
                        }
                    }
                })
        }
    }
}
