/*
 * Sends the device volume as a tracking event, using the given ad type and lifecycle status.
 * sendTracking does nothing until initialize has run and read a non-zero experiment variant.
 */
package `in`.mellavo.admon.feature.soundTracking

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.Logger

class SoundTracking (

) {

    //  Feature eligibility
    private var isFeatureEnabled = false

    //  ----- Initialization ----- //

    fun initialize() {
        Logger.d("Feature:", "SoundTracking: initialize")

        val experiment = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_sound_tracking")
        // Variant 0 leaves the flag false, so every later sendTracking call returns at once.
        if(experiment == 0) {
            return
        }

        //  Enable the feature
        isFeatureEnabled = true
        Logger.d("Feature:", "SoundTracking: feature enabled")
    }

    fun sendTracking(adType: String, lifecycleStatus: String) {
        //  Don't do anything when the feature is not enabled.
        if(!isFeatureEnabled)
            return

        val volume = DeviceUtil.getDeviceVolumePercentage()
        // The volume percentage goes in as the fourth trackAd argument, and the last two arguments
        // stay empty.
        AdmonMediation.instance.mediation.trackAd(adType, "sound_tracking", lifecycleStatus, volume.toString(), "", "")
    }
}
