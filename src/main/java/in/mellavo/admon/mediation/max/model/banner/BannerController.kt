/*
 * Routes every banner call to one of two back ends, a multiple-banner manager or a single-banner
 * manager, choosing between them on each call by reading the multiple-banner feature flag again.
 * initialize must run first. It reports integration health, stops if banners are disabled,
 * initializes only the back end the flag selects, and caches the top/bottom placement. show, hide
 * and getAdTimeSinceLoad refuse to act until that has happened. Ad callbacks, ad unit lookups and
 * app pause/resume are forwarded the same way, and a click also records the banner as the screen
 * after app pause.
 */
package `in`.mellavo.admon.mediation.max.model.banner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.mediation.max.model.banner.multipleBanner.MaxMultipleBanners
import `in`.mellavo.admon.mediation.max.model.banner.singleBanner.MaxBanners
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import java.util.HashMap

/**
 * The constructor builds both back ends up front with the same controller, even though initialize
 * sets up only one of them.
 */
class BannerController(maxController: MaxController) {

    private val _maxController: MaxController
    private val maxBanners: MaxBanners
    private val maxMultipleBanners: MaxMultipleBanners

    /**
     * Becomes true only at the end of initialize, after the enabled check, so with banners
     * disabled show and hide keep returning false.
     */
    private var isInitialized = false
    /**
     * The placement last applied to the banners; show compares it with the current config value to
     * decide whether to reposition.
     */
    private var bannerPlacementAtTop = false

    init {
        _maxController = maxController
        maxBanners = MaxBanners(maxController)
        maxMultipleBanners = MaxMultipleBanners(maxController)
    }

    fun initialize() {
        // This runs before the enabled check, so a disabled banner integration is still reported.
        MediationHealth.checkIntegration(
            adType = "BANNER",
            integrationStatus = AdmonMediation.instance.admonConfig.mediationBannerEnabled()
        )

        if(!AdmonMediation.instance.admonConfig.mediationBannerEnabled()) return

        if (_maxController.maxFeatureControllerInstance.getMultipleBanner().isFeatureEnabled()) {
            maxMultipleBanners.initialize()
        } else {
            maxBanners.initialize()
        }

        // Cached only after the back end is initialized; later changes to the config are picked up
        // by show, not here.
        bannerPlacementAtTop = AdmonMediation.instance.admonConfig.mediationBannerPlacementAtTop()
        isInitialized = true
    }

    /**
     * Ignored when banners are disabled, but not gated by isInitialized, so ad units can be
     * updated before initialize runs.
     */
    fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        if(!AdmonMediation.instance.admonConfig.mediationBannerEnabled())  return

        if (_maxController.maxFeatureControllerInstance.getMultipleBanner().isFeatureEnabled()) {
            maxMultipleBanners.updateAdUnit(placementName, adUnitIds)
            return
        }
        maxBanners.updateAdUnit(placementName, adUnitIds)
    }

    /**
     * Returns the active back end's own map, so changes to it affect that back end's state.
     */
    fun getNameToAdUnitMap(): HashMap<String, AdUnitBanner> {
        if (_maxController.maxFeatureControllerInstance.getMultipleBanner().isFeatureEnabled()) {
            return maxMultipleBanners.nameToAdUnitMap
        }
        return maxBanners.getNameToAdUnitMap()
    }

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        if (_maxController.maxFeatureControllerInstance.getMultipleBanner().isFeatureEnabled()) {
            return maxMultipleBanners.getAdUnitForAdUnitId(adUnitId)
        }
        return maxBanners.getAdUnitForAdUnitId(adUnitId)
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        if (_maxController.maxFeatureControllerInstance.getMultipleBanner().isFeatureEnabled()) {
            return maxMultipleBanners.getNameForAdUnitId(adUnitId)
        }
        return maxBanners.getNameForAdUnitId(adUnitId)
    }

    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitBanner) {
        if (_maxController.maxFeatureControllerInstance.getMultipleBanner().isFeatureEnabled()) {
            maxMultipleBanners.updateNameToAdUnitMap(name, adUnit)
            return
        }
        maxBanners.updateNameToAdUnitMap(name, adUnit)
    }

    /**
     * Repositions before showing when the config changed. Example: cached false and config now
     * true calls changePosition(true) and caches true, so the next show skips repositioning.
     */
    fun show(): Boolean {
        if (!isInitialized) {
            Logger.e("Mediation: Max:", "BannerController: show: Banner not initialized")
            return false
        }

        val mediationBannerPlacementAtTop = AdmonMediation.instance.admonConfig.mediationBannerPlacementAtTop()

        if (bannerPlacementAtTop != mediationBannerPlacementAtTop) {
            if (_maxController.maxFeatureControllerInstance.getMultipleBanner().isFeatureEnabled()) {
                maxMultipleBanners.changePosition(mediationBannerPlacementAtTop)
            } else {
                maxBanners.changePosition("BANNER",mediationBannerPlacementAtTop)
            }

            bannerPlacementAtTop = mediationBannerPlacementAtTop
        }

        if (_maxController.maxFeatureControllerInstance.getMultipleBanner().isFeatureEnabled()) {
            // Multiple-banner mode is shown with an empty name, while single-banner mode uses
            // "BANNER", the same name passed to changePosition.
            return maxMultipleBanners.show("")
        }
        return maxBanners.show("BANNER")
    }

    fun hide(): Boolean {
        if (!isInitialized) {
            Logger.e("Mediation: Max:", "BannerController: hide: Banner not initialized")
            return false
        }
        if (_maxController.maxFeatureControllerInstance.getMultipleBanner().isFeatureEnabled()) {
            return maxMultipleBanners.hide()
        }
        return maxBanners.hide()
    }

    /**
     * Single-banner mode always reports 1, even when initialize has not run or banners are
     * disabled.
     */
    fun getNumberOfAdUnitsInitialised(): Int {
        if (_maxController.maxFeatureControllerInstance.getMultipleBanner().isFeatureEnabled()) {
            return maxMultipleBanners.numberOfAdUnitsInitialised
        }
        return 1
    }

    /**
     * When not initialized it returns Long.MAX_VALUE, the largest possible age. In multiple-banner
     * mode the age comes from the back end and the given adUnit is ignored.
     */
    fun getAdTimeSinceLoad(adUnit: AdUnit): Long {
        if (!isInitialized) {
            Logger.e("Mediation: Max:", "BannerController: getAdTimeSinceLoad: Banner not initialized")
            return Long.MAX_VALUE
        }
        if (_maxController.maxFeatureControllerInstance.getMultipleBanner().isFeatureEnabled()) {
            return maxMultipleBanners.adTimeSinceLoad
        }
        return adUnit.adTimeSinceLoad
    }

    /**
     * The cast throws ClassCastException for any AdUnit that is not an AdUnitBanner. Each value is
     * formatted with "%.6f" and followed by a comma. Multiple-banner mode gives ceiling, floor,
     * post-impression ceiling; the other mode leaves out the floor.
     */
    fun getDynamicBidTrackValues(adUnit: AdUnit): String {
        adUnit as AdUnitBanner
        val cpmCeil: String? = adUnit.cpmCeil
        val cpmFloor: String? = adUnit.cpmFloor
        val cpmCeilPostImpression: String? = adUnit.cpmCeilPostImpression

        // The ceiling and the post-impression ceiling (and, in multiple-banner mode, the floor) are
        // required, otherwise nothing is tracked.
        if(MediationUtil.isValidString(cpmCeil).not() || MediationUtil.isValidString(cpmCeilPostImpression).not()) return ""
        // The floor is only required when it will be written, which is in multiple-banner mode.
        if(_maxController.maxFeatureControllerInstance.getMultipleBanner().isFeatureEnabled() && MediationUtil.isValidString(cpmFloor).not()) return ""

        var dynamicReportingTrackValue = ""
        dynamicReportingTrackValue += MediationUtil.formatStringDouble(cpmCeil!!.toDouble(), "%.6f")
        dynamicReportingTrackValue += ","
        if(_maxController.maxFeatureControllerInstance.getMultipleBanner().isFeatureEnabled())
        {
            dynamicReportingTrackValue += MediationUtil.formatStringDouble(cpmFloor!!.toDouble(), "%.6f")
            dynamicReportingTrackValue += ","
        }
        dynamicReportingTrackValue += MediationUtil.formatStringDouble(cpmCeilPostImpression!!.toDouble(), "%.6f")
        // A comma is appended after the last value as well, so a non-empty result always ends with
        // one.
        dynamicReportingTrackValue += ","

        return dynamicReportingTrackValue
    }

    /**
     * Load and failure callbacks go to whichever back end the flag selects at the time of the
     * callback.
     */
    fun onAdLoaded(ad: MaxAdInfo) {
        if (_maxController.maxFeatureControllerInstance.getMultipleBanner().isFeatureEnabled()) {
            maxMultipleBanners.onAdLoaded(ad)
            return
        }
        maxBanners.onAdLoaded(ad)
    }

    fun onAdLoadFailed(adUnitId: String, error: String) {
        if (_maxController.maxFeatureControllerInstance.getMultipleBanner().isFeatureEnabled()) {
            maxMultipleBanners.onAdLoadFailed(adUnitId, error)
            return
        }
        maxBanners.onAdLoadFailed(adUnitId, error)
    }

    fun onAdDisplayFailed(ad: MaxAdInfo, error: String) {
        if (_maxController.maxFeatureControllerInstance.getMultipleBanner().isFeatureEnabled()) {
            maxMultipleBanners.onAdDisplayFailed(ad, error)
            return
        }
        maxBanners.onAdDisplayFailed(ad, error)
    }

    /**
     * The screen-after-pause marker is set in both modes, after the back end has handled the
     * click.
     */
    fun onAdClicked(ad: MaxAdInfo) {
        if (_maxController.maxFeatureControllerInstance.getMultipleBanner().isFeatureEnabled()) {
            maxMultipleBanners.onAdClicked(ad)
        } else {
            maxBanners.onAdClicked(ad)
        }
        // setting clicked banner
        AdmonMediation.instance.mediation.mediationData.screenAfterAppPause = "banner_click"
    }

    fun onAdExpanded(ad: MaxAdInfo) {
        if (_maxController.maxFeatureControllerInstance.getMultipleBanner().isFeatureEnabled()) {
            maxMultipleBanners.onAdExpanded(ad)
            return
        }
        maxBanners.onAdExpanded(ad)
    }

    fun onAdCollapsed(ad: MaxAdInfo) {
        if (_maxController.maxFeatureControllerInstance.getMultipleBanner().isFeatureEnabled()) {
            maxMultipleBanners.onAdCollapsed(ad)
            return
        }
        maxBanners.onAdCollapsed(ad)
    }

    fun onAdRevenuePaid(ad: MaxAdInfo) {
        if (_maxController.maxFeatureControllerInstance.getMultipleBanner().isFeatureEnabled()) {
            maxMultipleBanners.onAdRevenuePaid(ad)
            return
        }
        maxBanners.onAdRevenuePaid(ad)
    }

    /**
     * Only multiple-banner mode reacts to pause. It calls hide directly, without the isInitialized
     * check, and ignores the result.
     */
    fun appPause() {
        if (_maxController.maxFeatureControllerInstance.getMultipleBanner().isFeatureEnabled()) {
            maxMultipleBanners.hide()
        }
    }

    /**
     * Resume is likewise handled only in multiple-banner mode; single-banner mode does nothing on
     * pause or resume.
     */
    fun appResume() {
        if (_maxController.maxFeatureControllerInstance.getMultipleBanner().isFeatureEnabled()) {
            maxMultipleBanners.handleBannerLoadResume()
        }
    }
}
