/*
 * Holds the external-flow tuning values for one ad type and fills them from a runtime string whose
 * entries are separated by "##" and whose fields are separated by ":". loadRuntimes scans the
 * entries in order and applies the first one that is well formed and matches the variant; it
 * returns true only in that case. Afterwards, the public properties and getters expose the result.
 * Nothing is reset before parsing, so an unmatched or failed load leaves the previous values, or
 * the initial defaults, in place.
 */
package `in`.mellavo.admon.feature.customAdapter.config.runtime

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class CustomAdapterExternalFlowRuntimeData {

    /**
     * These initial values stay in effect until an applying entry is parsed, and
     * CustomAdapterRuntimes returns the same numbers for unknown ad types.
     */
    var waterfallStartTimeGap = 30
        private set
    var nextLineRequestGap = 5
        private set
    var maxLiveRequest = 2
        private set
    var loadedAdNotShownCount = 4
        private set
    var loadedAdFlushTime = 3600
        private set
    var trackingSamplingRate = 1.0
        private set
    /**
     * Both multipliers stay at -1.0 until an entry carries a field 7 that splits on "_" into
     * exactly two numbers.
     */
    private var ceilMultiplier = -1.0
    private var floorMultiplier = -1.0
    private var restartOnClose = false
    private var loadSuccessSentIncrementValue = 0

    /***
     * Takes "##"-separated entries of the form
     * variants:waterfallStartTimeGap:nextLineRequestGap:maxLiveRequest:loadedAdNotShownCount:loadedAdFlushTime:trackingSamplingRate[:floor_ceil[:restartOnClose[:loadSuccessSentIncrementValue]]]
     * and takes the values from the first entry that applies to the given variant
     */
    fun loadRuntimes(runtimeData: String?, adTypeVariant: Int): Boolean {
        // Null or empty input returns false without touching any value.
        if (runtimeData == null || runtimeData.isEmpty()) {
            return false
        }
        try {
            val keys = runtimeData.split("##")
            // Input with no "##" is rejected even if its single entry is well formed.
            // CustomAdapterRuntimes always joins two runtimes with "##", which passes this check.
            if (keys.size < 2) {
                return false
            }
            for (key in keys) {
                if (key.isEmpty()) {
                    continue
                }
                try {
                    val adTypeRuntimeData = key.split(":")
                    // An entry needs all seven fields up to trackingSamplingRate; a shorter entry
                    // is skipped rather than failing the load.
                    if (adTypeRuntimeData.size < 7) {
                        continue
                    }
                    // an entry with a variant list only applies to the listed variants
                    if (MediationUtil.isValidString(adTypeRuntimeData[0])
                        && !adTypeRuntimeData[0].split("_").contains(adTypeVariant.toString())
                    ) {
                        continue
                    }
                    // Fields are written one at a time. In an entry like "v:30:5:x:...", the first
                    // two values are already stored when "x" fails to parse, they stay, and the
                    // next entry is tried.
                    this.waterfallStartTimeGap = adTypeRuntimeData[1].toInt()
                    this.nextLineRequestGap = adTypeRuntimeData[2].toInt()
                    this.maxLiveRequest = adTypeRuntimeData[3].toInt()
                    this.loadedAdNotShownCount = adTypeRuntimeData[4].toInt()
                    this.loadedAdFlushTime = adTypeRuntimeData[5].toInt()
                    this.trackingSamplingRate = adTypeRuntimeData[6].toDouble()
                    if (adTypeRuntimeData.size > 7) {
                        // Field 7 holds the floor first and then the ceil: "0.8_1.5" sets floor
                        // 0.8 and ceil 1.5. Any part count other than two leaves both unchanged.
                        val ceilFloor = adTypeRuntimeData[7].split("_")
                        if (ceilFloor.size == 2) {
                            floorMultiplier = ceilFloor[0].toDouble()
                            ceilMultiplier = ceilFloor[1].toDouble()
                        }
                    }
                    if (adTypeRuntimeData.size > 8) {
                        // Only the exact text "1" enables restart; "true" or "01" give false.
                        restartOnClose = adTypeRuntimeData[8] == "1"
                    }
                    if (adTypeRuntimeData.size > 9) {
                        loadSuccessSentIncrementValue = adTypeRuntimeData[9].toInt()
                    }
                    // The gap is clamped to at least 1, so a configured 0 or -3 becomes 1. The
                    // other integers are stored as given, negatives included.
                    if (this.nextLineRequestGap <= 0) {
                        this.nextLineRequestGap = 1
                    }
                    Logger.d("Debug:","mediation log: max: customAdapter: external flow loadRuntimes: waterfallStartTimeGap: $waterfallStartTimeGap")
                    Logger.d("Debug:","mediation log: max: customAdapter: external flow loadRuntimes: nextLineRequestGap: $nextLineRequestGap")
                    Logger.d("Debug:","mediation log: max: customAdapter: external flow loadRuntimes: maxLiveRequest: $maxLiveRequest")
                    Logger.d("Debug:","mediation log: max: customAdapter: external flow loadRuntimes: loadedAdNotShownCount: $loadedAdNotShownCount")
                    Logger.d("Debug:","mediation log: max: customAdapter: external flow loadRuntimes: loadedAdFlushTime: $loadedAdFlushTime")
                    Logger.d("Debug:","mediation log: max: customAdapter: external flow loadRuntimes: trackingSamplingRate: $trackingSamplingRate")
                    Logger.d("Debug:","mediation log: max: customAdapter: external flow loadRuntimes: floorMultiplier: $floorMultiplier")
                    Logger.d("Debug:","mediation log: max: customAdapter: external flow loadRuntimes: ceilMultiplier: $ceilMultiplier")
                    Logger.d("Debug:","mediation log: max: customAdapter: external flow loadRuntimes: restartOnClose: $restartOnClose")
                    Logger.d("Debug:","mediation log: max: customAdapter: external flow loadRuntimes: loadSuccessSentIncrementValue: $loadSuccessSentIncrementValue")
                    // The first applying entry wins and later entries are never read, so entry
                    // order decides precedence.
                    return true
                } catch (e: Exception) {
                    // A parse failure in one entry is logged together with the whole runtime
                    // string, and the loop moves on to the next entry.
                    AdmonMediation.getInstance().admonConfig.logException(
                        Exception(
                            "mediation log: max: customAdapter: error in parsing runtimes for runtimes: $runtimeData in external flow: $e"
                        )
                    )
                }
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: error in parsing runtimes for external flow: $e"
                )
            )
        }
        // Reached when no entry applied; any values written by a partly parsed entry remain.
        return false
    }

    fun getCeilMultiplier(): Double {
        return ceilMultiplier
    }

    fun getFloorMultiplier(): Double {
        return floorMultiplier
    }

    fun getLoadSuccessSentIncrementValue(): Int {
        return loadSuccessSentIncrementValue
    }

    fun getRestartOnClose(): Boolean {
        return restartOnClose
    }

    /**
     * Fields are joined with "@", and CustomAdapterRuntimes passes this snapshot to
     * FeatureHealth.checkRuntime after each load.
     */
    override fun toString(): String {
        return "waterfallStartTimeGap=$waterfallStartTimeGap@nextLineRequestGap=$nextLineRequestGap@maxLiveRequest=$maxLiveRequest" +
                "@loadedAdNotShownCount=$loadedAdNotShownCount@loadedAdFlushTime=$loadedAdFlushTime" +
                "@trackingSamplingRate=$trackingSamplingRate@floorMultiplier=$floorMultiplier@ceilMultiplier=$ceilMultiplier" +
                "@restartOnClose=$restartOnClose@loadSuccessSentIncrementValue=$loadSuccessSentIncrementValue"
    }
}
