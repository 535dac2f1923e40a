/*
 * Reports feature runtime and eligibility results. Each method logs all of its arguments and
 * forwards them to trackHealth under a fixed event name, with the feature name first and the
 * Boolean sent as the text "true" or "false".
 */
package `in`.mellavo.admon.health

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger

object FeatureHealth {

    fun checkRuntime(
        featureName: String,
        runtimeStatus: Boolean,
        runtimeReceived: String,
        runtimeUsed: String
    ) {
        Logger.d("Health: Feature:", "Runtime: $featureName runtimeStatus: $runtimeStatus " + "runtimeReceived: $runtimeReceived runtimeUsed: $runtimeUsed")
        // The status goes in as a string template, so false is sent as "false", never an empty
        // slot.
        AdmonMediation.instance.mediation.trackHealth(
            "feature_runtime",
            featureName, "$runtimeStatus",
            runtimeReceived,
            runtimeUsed
        )
    }

    fun checkEligibility(
        featureName: String,
        eligibilityStatus: Boolean,
        eligibilityReason: String,
        eligibilityReasonValue: String
    ) {
        Logger.d("Health: Feature:", "Eligibility: $featureName eligibilityStatus: $eligibilityStatus " + "eligibilityReason: $eligibilityReason eligibilityReasonValue: $eligibilityReasonValue")
        AdmonMediation.instance.mediation.trackHealth(
            "feature_eligibility",
            featureName, "$eligibilityStatus",
            eligibilityReason,
            eligibilityReasonValue
        )
    }
}
