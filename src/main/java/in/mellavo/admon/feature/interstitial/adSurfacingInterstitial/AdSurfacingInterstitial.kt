/*
 * Loads interstitial surfacing settings from remote config and adds them to session data.
 * initialize picks one of two runtime strings by experiment variant and parses it through
 * AdSurfacingInterstitialRuntime, reporting the result to FeatureHealth. Only a successful parse
 * reaches updateEligibility, which sets the enabled flag. getSessionData reads that flag and the
 * parsed fields, so it adds nothing until initialize has succeeded.
 */
package `in`.mellavo.admon.feature.interstitial.adSurfacingInterstitial

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class AdSurfacingInterstitial : FeatureInterface {
    /**
     * Set only by updateEligibility. It stays false when parsing fails, which makes getSessionData
     * a pass-through.
     */
    private var isFeatureEnabled = false
    private val adSurfacingInterstitialRuntime: AdSurfacingInterstitialRuntime

    constructor() {
        adSurfacingInterstitialRuntime = AdSurfacingInterstitialRuntime()
    }

    override suspend fun initialize() {
        Logger.d(TAG, "AdSurfacing: Interstitial: initialize")

        if (!loadRuntime()) return

        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        var runtimeData: String =
            AdmonMediation.getInstance().admonConfig.getRuntime("interstitial_surfacing_var1")
        val runtimeDataTwo: String =
            AdmonMediation.getInstance().admonConfig.getRuntime("interstitial_surfacing_var2")
        // Both runtime strings must pass the check even though only one is used. If either fails,
        // the experiment variant is never read and false is returned.
        if (MediationUtil.isValidString(runtimeData) && MediationUtil.isValidString(runtimeDataTwo)) {
            val variant: Int =
                AdmonMediation.getInstance().admonConfig.getExperimentVariant("admon_inter_surfacing")
            // Variant 1 keeps the first string and 2 takes the second. Any other value gives an
            // empty string, which splits into one piece and so fails the four-part check in the
            // parser.
            when (variant) {
                1 -> runtimeData = runtimeData
                2 -> runtimeData = runtimeDataTwo
                else -> runtimeData = ""
            }

            val isFeatureLoaded: Boolean = adSurfacingInterstitialRuntime.loadRuntime(runtimeData)
            // The health check receives both the raw string and the parser's re-joined fields, so
            // the input and the values read from it are reported together.
            FeatureHealth.checkRuntime(
                SF_FEATURE_NAME,
                isFeatureLoaded,
                runtimeData,
                adSurfacingInterstitialRuntime.toString()
            )

            return isFeatureLoaded
        }
        return false
    }

    override suspend fun updateEligibility() {
        Logger.d(TAG, "AdSurfacing: Interstitial: updateEligibility")

        // Eligibility is reported as met with no condition checked.
        FeatureHealth.checkEligibility(SF_FEATURE_NAME, true, "", "") //check elig

        isFeatureEnabled = true

        Logger.d(TAG, "AdSurfacing: Interstitial: feature enabled")
    }

    fun getSessionData(data: JsonObject): JsonObject {
        var data: JsonObject = data
        // Builds a new object from a mutable copy of the input map, adding one nested object that
        // holds the four parsed values. On any exception the error is logged and the input is
        // returned as it was.
        if (isFeatureEnabled) {
            try {
                //AdSurfacing-itStartPuzzle, AdSurfacing - itPuzzleBucket,
                // AdSurfacing - itFrequency, AdSurfacing - itCooldown
                data = JsonObject(data.toMutableMap().apply {
                        put(
                            "", buildJsonObject {
                                put(
                                    "itsp", JsonPrimitive(
                                        adSurfacingInterstitialRuntime.interstitialStartPuzzle
                                    )
                                )
                                put(
                                    "", JsonPrimitive(
                                        adSurfacingInterstitialRuntime.interstitialPuzzleBucket
                                    )
                                )
                                put(
                                    "", JsonPrimitive(
                                        adSurfacingInterstitialRuntime.interstitialFrequency
                                    )
                                )
                                put(
                                    "itcd", JsonPrimitive(
                                        adSurfacingInterstitialRuntime.interstitialCooldown
                                    )
                                )
                            }
                        )
                    })
            } catch (e: Exception) {
                Logger.e(TAG, "AdSurfacing: Interstitial: error in sending session data", e)
            }
        }
        return data
    }

    companion object {
        private val TAG = "Feature:"
        private val SF_FEATURE_NAME = "AdSurfacing_IT"
    }
}
