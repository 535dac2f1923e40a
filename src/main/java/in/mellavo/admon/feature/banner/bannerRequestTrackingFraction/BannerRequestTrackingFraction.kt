/*
 * Decides whether this install reports banner requests, and redraws that decision only when the
 * fraction changes. initialize parses a fraction from runtime. updateEligibility then draws a
 * random flag and persists both the flag and the fraction in applicationData, where
 * shouldFireTracking later reads the flag. The draw is repeated only when no flag has been stored
 * (-1) or when the runtime fraction differs from the stored one.
 */
package `in`.mellavo.admon.feature.banner.bannerRequestTrackingFraction

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class BannerRequestTrackingFraction: FeatureInterface {
    /**
     * Stays 0.0 when runtime is missing or unparsable, and in that case updateEligibility is not
     * run.
     */
    private var trackingFraction = 0.0

    override suspend fun initialize() {
        Logger.d("Mediation: Max: Feature:", "BannerRequestTrackingFraction: initialize")
        // loading runtime
        if(!loadRuntime())
            return

        // updating eligibility
        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        val runtimeData: String? =
            AdmonMediation.instance
                .admonConfig.getRuntime("admon_banner_request_tracking_fraction")
        if (!MediationUtil.isValidString(runtimeData))
            return false

        try {
            trackingFraction = runtimeData!!.toDouble()
            Logger.d("Mediation: Max: Feature:", "BannerRequestTrackingFraction: Runtime: trackingFraction $trackingFraction")
            return true
        } catch (exe: Exception){
            Logger.e("Mediation: Max: Feature:", "BannerRequestTrackingFraction: Could not parse runtime", exe)
            return false
        }
    }

    override suspend fun updateEligibility() {
        Logger.d(
            "Mediation: Max: Feature:", "BannerRequestTrackingFraction: updateEligibilityForTracking: " +
                    "flag - ${AdmonMediation.instance.applicationData!!.getBannerRequestTrackingFlag()}"
        )

        // Skipping here keeps a previous draw stable across launches, so the same install stays in
        // or out of tracking while the fraction is unchanged.
        if (AdmonMediation.instance
                .applicationData!!.getBannerRequestTrackingFlag() != -1 &&
            trackingFraction == AdmonMediation.instance.applicationData!!.getBannerRequestTrackingFraction()
        ) {
            // as runtime did not changed and flag is already updated so no need to update it
            return
        }

        // update fraction in application data
        AdmonMediation.instance.applicationData!!.setBannerRequestTrackingFraction(trackingFraction)

        // updating the flag
        val randomNumber: Double = (0..100).random() / 100.0
        // randomNumber takes one of 101 values from 0.00 to 1.00. With a fraction of 0.25 the flag
        // is 1 for 26 of them. A fraction of 0 always yields 0, and a fraction of 1 or more always
        // yields 1.
        val bannerRequestTrackingFlag =
            if (trackingFraction > 0 && randomNumber <= trackingFraction) 1 else 0
        Logger.d(
            "Mediation: Max: Feature:", "BannerRequestTrackingFraction: updateEligibilityForTracking: " +
                    "updated flag - ${bannerRequestTrackingFlag != 0}"
        )
        AdmonMediation.instance
            .applicationData!!.setBannerRequestTrackingFlag(bannerRequestTrackingFlag)
    }

    /**
     * True only for a stored flag of 1; both -1 and 0 mean no tracking.
     */
    fun shouldFireTracking() = AdmonMediation.instance.applicationData!!.getBannerRequestTrackingFlag() == 1
}
