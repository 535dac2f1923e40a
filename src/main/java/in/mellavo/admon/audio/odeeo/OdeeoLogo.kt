/*
 * Manages one audio icon ad unit from the Odeeo SDK. initLogoAds picks the staging or production
 * placement based on test mode, creates the unit on the current activity and positions it through
 * OdeeoGamePosition. Update, show and close then act on that unit, and destroyAd removes and
 * releases it and clears the flag so initLogoAds can run again. Every method except isAdAvailable
 * and destroyAd dereferences the unit with !!, so each needs a prior successful initLogoAds.
 */
package `in`.mellavo.admon.audio.odeeo

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import io.odeeo.sdk.AdListener
import io.odeeo.sdk.AdUnit

class OdeeoLogo {
    private var adUnit: AdUnit? = null

    private val odeeoGamePosition: OdeeoGamePosition = OdeeoGamePosition()

    /**
     * JvmName makes Java callers see getIsInitialized.
     */
    @get:JvmName("getIsInitialized")
    var isInitialized = false
        private set

    fun initLogoAds(listener: AdListener?, gameId: Int, uiVariant: Int) {
        // Repeat calls are ignored until destroyAd resets the flag.
        if (isInitialized) return

        val placementId: String = if (AdmonMediation.instance.admonConfig.testMode()) {
            GameSpecificUtil.odeeoPlacementIdStaging()
        } else {
            GameSpecificUtil.odeeoPlacementIdProd()
        }

        // An invalid placement ID returns with the flag still false, so a later call can try
        // again.
        if (!MediationUtil.isValidString(placementId)) {
            return
        }

        isInitialized = true
        adUnit = AdUnit(
            AdmonMediationSettings.instance.activity!!, AdUnit.PlacementType.AudioIconAd, listener, placementId
        )
        adUnit!!.let { odeeoGamePosition.setLogoPosition(it, gameId, uiVariant) }
    }

    fun updateLogoAds(gameId: Int, uiVariant: Int) {
        odeeoGamePosition.setLogoPosition(adUnit!!, gameId, uiVariant)
    }

    fun forceCloseAd() {
        adUnit!!.removeAd()
    }

    val isAdAvailable: Boolean
        get() = if (adUnit == null) false else adUnit!!.isAdAvailable

    fun showAd() {
        adUnit!!.showAd()
    }

    /**
     * Returns true only if an existing unit was removed and released without an exception; on an
     * exception, the unit and the flag are kept.
     */
    fun destroyAd(): Boolean {
        if (adUnit == null) return false
        try {
            adUnit!!.removeAd()
            adUnit!!.release()
            adUnit = null
            isInitialized = false
            return true
        } catch (e: Exception) {
            Logger.e(
                "Audio:",
                "Odeeo: exception while destroying ad",
                e
            )
        }
        return false
    }
}
