/*
 * Records "appOpen" as the screen after app pause in the shared mediation data whenever an
 * app-open ad is displayed; setFlagsForAppOpenAds always returns true.
 */
package `in`.mellavo.admon.multiMediation.placementController.appOpenController

import `in`.mellavo.admon.AdmonMediation

class AppOpenController {

    fun setFlagsForAppOpenAds(
        itCompareSwitch: String,
        backFillSwitch: String,
        itMultiplier: String
    ): Boolean {
        return true
    }

    fun onAdDisplayed() {

        AdmonMediation.getInstance().mediation.mediationData
            .screenAfterAppPause = "appOpen"
    }

    fun onAdHidden() {
    }

}
