/*
 * Holds the feature's tunable values, starting from defaults, and overwrites them from a
 * colon-separated config string. loadRuntime splits the string into at least nine fields in a
 * fixed order and converts each one to a number. toString writes the fields back in that same
 * order for health reporting.
 */
package `in`.mellavo.admon.audioMediation.audio.feature.audioMediatedLayer

import `in`.mellavo.admon.util.Logger

class AudioMediatedLayerRuntime {
    /**
     * These defaults stay in effect until a string is parsed.
     */
    var sdkInitSwitch = listOf(1, 1, 1)
    var soundCheckLimit = 10
    var impressionCountFromOdeeo = 20
    var odeeoCPMMultiplier = 1.1
    var destroyCount = 3
    var retryOnLoadFailSwitch = 0
    var evtaVioRetrySwitch = 1
    var minCPMEvtaVio = 4.5
    var mediationLogicSwitch = 0

    fun loadRuntime(runtimeData: String): Boolean {
        try {
            val data = runtimeData.split(":")
            // Fewer than nine fields leaves every value untouched. Fields beyond the ninth are
            // ignored. For example, "1_1_0:10:20:1.1:3:0:1:4.5:0" gives sdkInitSwitch [1, 1, 0],
            // soundCheckLimit 10 and mediationLogicSwitch 0.
            if (data.size < 9)
                return false
            // Fields are assigned one by one, so if a later field fails to convert (for example
            // "abc"), the earlier fields keep their new values and the later ones keep their old
            // values while false is returned.
            sdkInitSwitch = data[0].split("_").map { it.toInt() }
            soundCheckLimit = data[1].toInt()
            impressionCountFromOdeeo = data[2].toInt()
            odeeoCPMMultiplier = data[3].toDouble()
            destroyCount = data[4].toInt()
            retryOnLoadFailSwitch = data[5].toInt()
            evtaVioRetrySwitch = data[6].toInt()
            minCPMEvtaVio = data[7].toDouble()
            mediationLogicSwitch = data[8].toInt()

            Logger.d("Audio: Feature:","AudioMediatedLayer: Runtime: sdkInitSwitch $sdkInitSwitch")
            Logger.d("Audio: Feature:","AudioMediatedLayer: Runtime: soundCheckLimit $soundCheckLimit")
            Logger.d("Audio: Feature:","AudioMediatedLayer: Runtime: impressionCountFromOdeeo $impressionCountFromOdeeo")
            Logger.d("Audio: Feature:","AudioMediatedLayer: Runtime: odeeoCPMMultiplier $odeeoCPMMultiplier")
            Logger.d("Audio: Feature:","AudioMediatedLayer: Runtime: destroyCount $destroyCount")
            Logger.d("Audio: Feature:","AudioMediatedLayer: Runtime: retryOnLoadFailSwitch $retryOnLoadFailSwitch")
            Logger.d("Audio: Feature:","AudioMediatedLayer: Runtime: evtaVioRetrySwitch $evtaVioRetrySwitch")
            Logger.d("Audio: Feature:","AudioMediatedLayer: Runtime: minCPMEvtaVio $minCPMEvtaVio")
            Logger.d("Audio: Feature:","AudioMediatedLayer: Runtime: mediationLogicSwitch $mediationLogicSwitch")
        }
        catch (e: Exception) {
            Logger.e("Audio:","AudioMediatedLayer: Could not parse runtime of Audio Mediated Layer Runtime", e)
            return false
        }
        return true
    }

    /**
     * The output is in the same order as the parse, but sdkInitSwitch prints in list form, such as
     * "[1, 1, 1]", rather than underscore-joined.
     */
    override fun toString(): String {
        val builder = StringBuilder()
        builder.append(sdkInitSwitch).append(":")
            .append(soundCheckLimit).append(":")
            .append(impressionCountFromOdeeo).append(":")
            .append(odeeoCPMMultiplier).append(":")
            .append(destroyCount).append(":")
            .append(retryOnLoadFailSwitch).append(":")
            .append(evtaVioRetrySwitch).append(":")
            .append(minCPMEvtaVio).append(":")
            .append(mediationLogicSwitch)
        return builder.toString()
    }
}
