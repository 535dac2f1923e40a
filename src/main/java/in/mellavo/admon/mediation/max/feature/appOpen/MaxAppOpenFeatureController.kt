/*
 * Forwards app pause, resume and puzzle-clear events to one SurfacingAppOpen instance. During
 * initialize it only sets that instance up when the config reports the app open feature enabled.
 */
package `in`.mellavo.admon.mediation.max.feature.appOpen

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.max.feature.appOpen.surfacing.SurfacingAppOpen

class MaxAppOpenFeatureController {
    val surfacingAppOpen: SurfacingAppOpen = SurfacingAppOpen()

    suspend fun initialize() {
        val data = AdmonMediation.instance
        if (data.admonConfig.featureAppOpenEnabled()) {
            surfacingAppOpen.initialize()
        }
    }

    fun appPause() {
        surfacingAppOpen.appPause()
    }

    fun appResume() {
        surfacingAppOpen.appResume()
    }

    fun onPuzzleClear() {
        surfacingAppOpen.onPuzzleClear()
    }
}
