/*
 * Reports config lifecycle events (download attempt, download result, load, save and experiment
 * opt-in) by writing a debug log line and then passing an event name plus four string slots to the
 * mediation layer's trackHealth. Each method reads AdmonMediation.instance when it is called, and
 * slots a method does not need are sent as empty strings. The methods share no state and can be
 * called in any order.
 */
package `in`.mellavo.admon.health

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.config.model.UserConfig
import `in`.mellavo.admon.util.Logger

object ConfigHealth {

    /** Runtime **/
    fun checkRuntimeDownloadAttempt() {
        Logger.d("Health: Config:", "Runtime Download Attempt")
        AdmonMediation.instance.mediation.trackHealth(
            "config_download_attempt",
            "",
            "",
            "",
            ""
        )
    }

    fun checkRuntimeDownloaded() {
        Logger.d("Health: Config:", "Runtime Downloaded")
        AdmonMediation.instance.mediation.trackHealth(
            "config_downloaded",
            "true",
            "",
            "",
            ""
        )
    }

    /**
     * Success and failure share the event name "config_downloaded" and differ only in the second
     * slot, "true" or "false". A null message is sent as "No Message", so the third slot is never
     * null.
     */
    fun checkRuntimeDownloadFailed(message: String?) {
        Logger.d("Health: Config:", "Runtime Download Failed")
        AdmonMediation.instance.mediation.trackHealth(
            "config_downloaded",
            "false",
            message ?: "No Message",
            "",
            ""
        )
    }

    fun checkRuntimeLoaded() {
        Logger.d("Health: Config:", "Runtime Loaded")
        AdmonMediation.instance.mediation.trackHealth(
            "config_loaded",
            "",
            "",
            "",
            ""
        )
    }

    fun checkRuntimeSaved() {
        Logger.d("Health: Config:", "Runtime Saved")
        AdmonMediation.instance.mediation.trackHealth(
            "config_saved",
            "",
            "",
            "",
            ""
        )
    }

    fun checkConfigOpted(userConfig: UserConfig) {
        Logger.d("Health: Config:", "Config Opted")

        // The four current experiment variants are joined with "@" in the order banner, inter,
        // w2e, appopen. For example, variants 1, 2, 0 and 3 give "1@2@0@3".
        val existingVariant = AdmonMediation.instance.getAdmonConfig().getExperimentVariant("admon_banner_max").toString() +
                "@" + AdmonMediation.instance.getAdmonConfig().getExperimentVariant("admon_inter_max") +
                "@" + AdmonMediation.instance.getAdmonConfig().getExperimentVariant("admon_w2e_max") +
                "@" + AdmonMediation.instance.getAdmonConfig().getExperimentVariant("admon_appopen_max")

        // Get New Experiment Variant
        val newVariant = userConfig.bannerVariant.toString() + "@" + userConfig.interstitialVariant +
                "@" + userConfig.videoVariant +
                "@" + userConfig.appOpenVariant

        // Get Experiment Config
        val experimentConfig = userConfig.bannerUserType + "@" + userConfig.interstitialUserType +
                "@" + userConfig.videoUserType +
                "@" + userConfig.appOpenUserType

        // The old variants, new variants and user types fill slots two to four, so one event
        // carries the state both before and after the opt-in.
        AdmonMediation.instance.mediation.trackHealth(
            "config_opted",
            existingVariant,
            newVariant,
            experimentConfig,
            ""
        )
    }
}
