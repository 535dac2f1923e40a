/*
 * Gates an audio ad-mediation feature on remote configuration. initialize first calls loadRuntime,
 * which picks one of two runtime strings by experiment variant, parses it into the shared
 * AudioMediatedLayerRuntime and reports the result to FeatureHealth. Only when that succeeds does
 * updateEligibility run, which reads mediationLogicSwitch from the parsed runtime and so must come
 * after loading. The getters expose the runtime's values and return its defaults whenever no
 * string was parsed.
 */
package `in`.mellavo.admon.audioMediation.audio.feature.audioMediatedLayer

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class AudioMediatedLayer: FeatureInterface {
    /**
     * Starts with default values and is overwritten only by a parse; every getter below reads from
     * it, whether or not loading succeeded.
     */
    private val audioMediatedLayerRuntime = AudioMediatedLayerRuntime()
    /**
     * Set to true only in updateEligibility; nothing in this class sets it back to false.
     */
    var featureEnabled = false
        private set

    override suspend fun initialize() {
        Logger.d("Audio: Feature:","AudioMediatedLayer: initialize")
        // Without a loaded runtime, eligibility is never checked, so featureEnabled stays false.
        if (!loadRuntime()) {
            return
        }
        updateEligibility()

    }

    override fun loadRuntime(): Boolean {
        Logger.d("Audio: Feature:","AudioMediatedLayer: loadRuntime")
        try {
            val audioMediationVariant1 = AdmonMediation.getInstance().admonConfig.getRuntime(
                "admon_audio_mediation_var1")
            val audioMediationVariant2 = AdmonMediation.getInstance().admonConfig.getRuntime(
                "admon_audio_mediation_var2")

            val audioMediationExp = AdmonMediation.getInstance().admonConfig.getExperimentVariant(
                "admon_audio_mediation")
            var isRuntimeLoaded = false
            var runtimeJson = ""
            // Variant 1 uses var1 and variant 2 uses var2. Any other variant, or an invalid string
            // for the chosen one, leaves isRuntimeLoaded false and runtimeJson empty.
            if (audioMediationExp == 1 && MediationUtil.isValidString(audioMediationVariant1))
            {
                runtimeJson = audioMediationVariant1
                isRuntimeLoaded = audioMediatedLayerRuntime.loadRuntime(audioMediationVariant1)
            }
            else if (audioMediationExp == 2 && MediationUtil.isValidString(audioMediationVariant2)){
                runtimeJson = audioMediationVariant2
                isRuntimeLoaded = audioMediatedLayerRuntime.loadRuntime(audioMediationVariant2)
            }
            // Called on every path that does not throw, failures included, with the raw string and
            // the runtime's current serialized state.
            FeatureHealth.checkRuntime(
                "AudioMediatedLayer",
                isRuntimeLoaded,
                runtimeJson,
                audioMediatedLayerRuntime.toString()
            )
            return isRuntimeLoaded
        }
        catch (ex: Exception) {
            // Covers errors from the config lookups and the health call, since parse errors are
            // caught inside the runtime.
            Logger.e("Audio: Feature:","AudioMediatedLayer: Could not get runtime or experiment for audioAds mediated layer",ex)
            return false
        }
    }

    override suspend fun updateEligibility() {
        Logger.d("Audio: Feature:","AudioMediatedLayer: updateEligibility")
        // Eligible by default. It fails only when ad type 6 has fewer than 4 records and the
        // switch is not 1. For example, a count of 3 with switch 0 gives reason
        // "imps_eligibility@" and value "3@".
        var isEligible = true
        val reason = StringBuilder()
        val value = StringBuilder()
        // a mediation logic switch of 1 bypasses the impression count condition
        if (AdmonMediation.getInstance().featureController.historicalClient.getRecordCountForAdType(6) < 4 && audioMediatedLayerRuntime.mediationLogicSwitch != 1) {
            isEligible = false
            reason.append("imps_eligibility@")
            // The count is fetched a second time here, only to record it.
            value.append(AdmonMediation.getInstance().featureController.historicalClient.getRecordCountForAdType(
                6)).append("@")
        }

        // Reported whether eligible or not, before the early return.
        FeatureHealth.checkEligibility("AudioMediatedLayer",isEligible,reason.toString(),value.toString())
        if (!isEligible) return
        featureEnabled = true
        Logger.d("Audio: Feature:","AudioMediatedLayer: feature enabled")
    }

    val audioMediationOdeeoSDKInitSwitch: Boolean get() {
        // sdkInitSwitch must hold exactly 3 entries, otherwise this returns false. For example,
        // "1_0" parses to [1, 0], which gives false.
        if (audioMediatedLayerRuntime.sdkInitSwitch.size != 3)
            return false
        return audioMediatedLayerRuntime.sdkInitSwitch[0] == 1
    }

    val audioMediationEvtaVioSDKInitSwitch: Boolean get() {
        // Uses the same size rule but reads index 1; index 2 is never read in this class.
        if (audioMediatedLayerRuntime.sdkInitSwitch.size != 3)
            return false
        return audioMediatedLayerRuntime.sdkInitSwitch[1] == 1
    }

    /**
     * The getters from here on return the runtime fields unchanged, so they yield the defaults
     * when no config was parsed.
     */
    val audioMediationSoundCheckLimit: Int get() {
        return audioMediatedLayerRuntime.soundCheckLimit
    }

    val impsCountForOdeeo: Int get() {
        return audioMediatedLayerRuntime.impressionCountFromOdeeo
    }

    val odeeoCPMMultiplier: Double get() {
        return audioMediatedLayerRuntime.odeeoCPMMultiplier
    }

    val audioMediationDestroyCount: Int get() {
        return audioMediatedLayerRuntime.destroyCount
    }
    val retryOnLoadFailSwitch: Int get() {
        return audioMediatedLayerRuntime.retryOnLoadFailSwitch;
    }
    val evtaVioRetrySwitch: Int get() {
        return audioMediatedLayerRuntime.evtaVioRetrySwitch
    }
    val minCpmEvtaVio: Double get() {
        return audioMediatedLayerRuntime.minCPMEvtaVio
    }
    val mediationLogicSwitch: Int get() {
        return audioMediatedLayerRuntime.mediationLogicSwitch
    }
}
