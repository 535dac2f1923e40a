/*
 * Registers the app with Amazon's AdRegistration on the UI thread of the activity held in
 * settings, sets MRAID versions and policy, and in test mode turns on test ads and logging. With
 * no activity it logs and returns; failures during registration are logged as errors.
 */
package `in`.mellavo.admon.adSources.max.networks

import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.MRAIDPolicy
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.Logger

fun initAPSPlatform(apsAppId: String) {
    val context = AdmonMediationSettings.getInstance().activity
    if (context == null) {
        Logger.d("MultiMediation:", "maxAPS: Android context is null, cannot initialize APS")
        return
    }

    context.runOnUiThread {
        try {
            AdRegistration.getInstance(apsAppId, context)
            // MRAID versions 1.0 through 3.0 are declared, together with the CUSTOM policy.
            AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
            
            // Enable APS test mode and logging for debugging
            if (AdmonMediation.getInstance().admonConfig.testMode()) {
                AdRegistration.enableTesting(true)
                AdRegistration.enableLogging(true)
                Logger.d("MultiMediation:", "maxAPS: APS test mode and logging ENABLED")
            }
            
            Logger.d("MultiMediation:", "maxAPS: AdRegistration.getInstance completed with appId: $apsAppId")
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "maxAPS: AdRegistration.getInstance failed", e)
        }
    }
}
