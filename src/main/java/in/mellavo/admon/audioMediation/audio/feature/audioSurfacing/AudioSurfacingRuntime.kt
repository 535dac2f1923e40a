/*
 * Holds the audio surfacing settings, starting from built-in defaults, and overwrites them by
 * parsing a colon-separated runtime string. loadRuntime reads the required fields by position,
 * then up to five optional trailing ones. One of those optional fields is not stored; it is passed
 * as a raw string to the audio mediation listeners. toString writes the stored fields back out in
 * the same order so they can be reported to health checks.
 */
package `in`.mellavo.admon.audioMediation.audio.feature.audioSurfacing

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger

class AudioSurfacingRuntime {
    var adSwitch = 1
    var payerFlag: List<Int> = ArrayList(mutableListOf(0, 1))
    var minPuzzle = 100
    var maxAudioAds = 1
    var minCohort = 14
    var lastAdsSwitch: List<Int> = listOf(1, 1, 1)
    var timeLastAds: List<Int> = listOf(120, 60, 10)
    var timeFromPuzzleStart = 20
    var puzzleGap = 1
    var puzzleCompletionThreshold = 70
    var optOutCoolDown = 3
    var soundSwitch = 0
    var screenSwitch: List<Int> = listOf(1)
    var uiSwitch = 0
    var gridCellOverlapCheck = 0
    var fallbackSwitch = 0
    var detailedTrackingSwitch = 0

    // Runtime is a ':'-separated list of fields; list fields are '_'-separated. The first 13 are required.
    fun loadRuntime(runtimeData: String): Boolean {
        // Fields are assigned in order, so input like "1:0_1:abc:..." throws after adSwitch and
        // payerFlag were overwritten; false is returned but those new values stay.
        try {
            val runtimeValues = runtimeData.split(":")
            // An empty string splits into a single element and fails here; any fields past index
            // 17 are ignored.
            if (runtimeValues.size < 13) return false
            var i = 0
            adSwitch = runtimeValues[i++].toInt()
            // A list segment must not be empty: "" splits to a single empty element whose toInt
            // throws, which fails the whole load.
            payerFlag = runtimeValues[i++].split("_").map { it.toInt() }
            minPuzzle = runtimeValues[i++].toInt()
            maxAudioAds = runtimeValues[i++].toInt()
            minCohort = runtimeValues[i++].toInt()
            lastAdsSwitch = runtimeValues[i++].split("_").map { it.toInt() }
            timeLastAds = runtimeValues[i++].split("_").map { it.toInt() }
            timeFromPuzzleStart = runtimeValues[i++].toInt()
            puzzleGap = runtimeValues[i++].toInt()
            puzzleCompletionThreshold = runtimeValues[i++].toInt()
            optOutCoolDown = runtimeValues[i++].toInt()
            soundSwitch = runtimeValues[i++].toInt()
            screenSwitch = runtimeValues[i++].split("_").map { it.toInt() }
            // Optional fields have fixed indices 13 to 17; i is not advanced inside the check, so
            // each i += 1 below skips the slot whether or not it was present.
            if (runtimeValues.size > i) {
                uiSwitch = runtimeValues[i].toInt()
            }
            i += 1
            if (runtimeValues.size > i) {
                // Index 14 is forwarded unchanged when listeners are registered; it is never
                // stored or logged, and is dropped when there are no listeners.
                val audioSignalsRuntime = runtimeValues[i]
                val audioMediationListeners = AdmonMediation.getInstance().audioMediationListeners
                if (audioMediationListeners != null) {
                    audioMediationListeners.updateAudioAdsGameSideRuntime(audioSignalsRuntime)
                }
            }
            i += 1
            if (runtimeValues.size > i) {
                gridCellOverlapCheck = runtimeValues[i].toInt()
            }
            i += 1
            if (runtimeValues.size > i) {
                fallbackSwitch = runtimeValues[i].toInt()
            }
            i += 1
            if (runtimeValues.size > i) {
                detailedTrackingSwitch = runtimeValues[i].toInt()
            }
            Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: adSwitch $adSwitch")
            Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: payerFlag $payerFlag")
            Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: minPuzzle $minPuzzle")
            Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: maxAudioAds $maxAudioAds")
            Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: minCohort $minCohort")
            Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: lastAdsSwitch $lastAdsSwitch")
            Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: timeLastAds $timeLastAds")
            Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: timeFromPuzzleStart $timeFromPuzzleStart")
            Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: puzzleGap $puzzleGap")
            Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: puzzleCompletionThreshold $puzzleCompletionThreshold")
            Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: optOutCooldown $optOutCoolDown")
            Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: soundSwitch $soundSwitch")
            Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: screenSwitch $screenSwitch")
            // These size checks follow the fixed indices; e.g. size 16 means index 15 exists, so
            // gridCellOverlapCheck is logged but fallbackSwitch is not.
            if (runtimeValues.size > 13) {
                Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: uiSwitch $uiSwitch")
            }
            if (runtimeValues.size > 15) {
                Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: gridCellOverlapCheck $gridCellOverlapCheck")
            }
            if (runtimeValues.size > 16) {
                Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: fallbackSwitch $fallbackSwitch")
            }
            if (runtimeValues.size > 17) {
                Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: detailedTrackingSwitch $detailedTrackingSwitch")
            }
        } catch (e: Exception) {
            Logger.e("Audio:", "AudioSurfacing: Could not parse runtime of Audio Ads Surfacing Runtime", e)
            return false
        }
        return true
    }

    override fun toString(): String {
        // Lists print in the "[0, 1]" form rather than '_'-separated, and index 14 has no stored
        // field, so loadRuntime cannot read this output back.
        return "$adSwitch:$payerFlag:$minPuzzle:$maxAudioAds:$minCohort:$lastAdsSwitch:$timeLastAds:$timeFromPuzzleStart:$puzzleGap:$puzzleCompletionThreshold:$optOutCoolDown:$soundSwitch:$screenSwitch:$uiSwitch:$gridCellOverlapCheck:$fallbackSwitch:$detailedTrackingSwitch"
    }
}
