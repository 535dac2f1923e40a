/*
 * Manages the single Max banner placement, named "BANNER": it registers the placement's ad unit,
 * loads, shows, hides and moves the banner, and turns platform callbacks into state changes and
 * tracking events. All ad unit records live in two maps owned by maxController.maxPlatform, and
 * changes made here are mostly written back with updateNameToAdUnitMap. An ad unit id must be
 * registered through updateAdUnit before initialize can create the view, and show, hide and
 * changePosition do nothing until initialize has finished. shouldShow keeps the caller's latest
 * show or hide request, so a load that finishes later either displays the banner or leaves it
 * hidden.
 */
package `in`.mellavo.admon.mediation.max.model.banner.singleBanner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.model.AdModelInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class MaxBanners(private val maxController: MaxController) : AdModelInterface {
    /**
     * Set to true only on the last line of initialize, so an early return there leaves show, hide
     * and changePosition as no-ops.
     */
    private var isInitialized = false
    /**
     * Set by show and hide before their own early returns, so the request is kept even when they
     * fail; load and onAdLoaded read it.
     */
    private var shouldShow = false
    /**
     * Starts true, so the first show that reaches the platform sends a "show" tracking event;
     * later shows send it again only after a hide.
     */
    private var isHidden = true
    private var placementScreen = ""
    /**
     * Uses the unit registered under "BANNER" if there is one; otherwise it tries to build one
     * with no id, and a null result stops initialization with isInitialized still false.
     */
    override fun initialize() {
        Logger.d("Mediation: Max:", "MaxBanners: initialize")
        val placementName = "BANNER"
        var adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.w("Mediation: Max:", "MaxBanners: adUnit not created till initialize")
            adUnit = createBannerAdUnit(placementName, null)
            if (adUnit == null) {
                Logger.w("Mediation: Max:", "MaxBanners: Could not initialize banners")
                return
            }
            updateNameToAdUnitMap(adUnit.name, adUnit)
            updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
        }
        // The view is created and a load starts at once; load then hides the banner unless show
        // was already requested.
        createBannerAdView(adUnit)
        load(placementName)

        // Tracking
        val eventId = "ad_unit_init"
        val eventInfo = "1@1"
        val eventName = "banner"
        // For example, an availableMemory of 512 gives "0@0@512".
        val performance = "0@0@" + DeviceUtil.availableMemory
        // For example, ad unit id "abc" and name "BANNER" give "abc@BANNER".
        val networkPlacement = adUnit.adUnitId + "@" + adUnit.name
        AdmonMediation.instance.mediation.trackAd(eventName, eventId, eventInfo, "success", performance, networkPlacement)
        AdmonMediation.instance.mediation.trackAd(eventName, eventId, eventInfo, "completed", "", "")
        MediationHealth.checkInitialization("BANNER")
        isInitialized = true
    }

    //set Ad Unit
    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        // Only the first id is used and the rest are ignored; an empty list gives "", which is
        // still reported to the health check before validation.
        val id = if (adUnitIds.isNotEmpty()) adUnitIds[0] else ""
        MediationHealth.checkAdUnitsComputed(placementName, id)
        Logger.d("Mediation: Max:", "MaxBanners: updateAdUnit $id")
        if (MediationUtil.isValidString(placementName) && MediationUtil.isValidString(id)) {
            // Replaces any unit already registered under this name, and both maps are updated so
            // callbacks that carry only an ad unit id can find the name.
            val adUnitBanner = createBannerAdUnit(placementName, id)
            if (adUnitBanner == null) {
                Logger.w("Mediation: Max:", "MaxBanners: Banner could not assign ad unit Id")
                return
            }
            updateNameToAdUnitMap(adUnitBanner.name, adUnitBanner)
            updateAdUnitIdToNameMap(adUnitBanner.adUnitId, adUnitBanner.name)
        } else {
            Logger.e("Mediation: Max:", "MaxBanners: parameter name not valid for banner in updateAdUnit")
        }
    }

    private fun createBannerAdUnit(name: String, adUnitIdentifier: String?): AdUnitBanner? {
        Logger.d("Mediation: Max:", "MaxBanners: createBannerAdUnit: name - $name adUnitId - $adUnitIdentifier")
        // Only the name "BANNER" is accepted; any other name or an invalid id returns null.
        if (MediationUtil.isValidString(name) && name == "BANNER") {
            if (!MediationUtil.isValidString(adUnitIdentifier)) {
                return null
            }
            return AdUnitBanner(name, 2, 2, adUnitIdentifier!!, "banner", 1)
        }
        return null
    }

    private fun createBannerAdView(adUnit: AdUnitBanner?) {
        Logger.d("Mediation: Max:", "MaxBanners: createBannerAdView: adUnit - $adUnit")
        if (adUnit == null) {
            return
        }
        // The confirmed-click flag is read once, when the view is created.
        val isConfirmedClickEnabled = maxController.maxFeatureControllerInstance.confirmedClick.isFeatureEnabled
        maxController.maxPlatform.bannerCreateAdView(adUnit, isConfirmedClickEnabled)
    }

    /**
     * placementName is used only in the log; the lookup always uses "BANNER". It returns true
     * while a load is already running, so repeated calls don't start duplicate requests.
     */
    override fun load(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxBanners: load")
        val adUnit = getAdUnitForName("BANNER")
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxBanners: adUnit not present for banner in load $placementName")
            return false
        }
        if (adUnit.loadInProgress) {
            Logger.d("Mediation: Max:", "MaxBanners: Banner load already in progress")
            return true
        }
        Logger.d("Mediation: Max:", "MaxBanners: Calling to load banner")
        // Counters and the request timestamp change before the platform call; requestCount later
        // feeds the request, load and view tracking strings.
        adUnit.incRequestCount()
        adUnit.loadInProgress = true
        adUnit.setRequestTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)

        // price ceiling
        if (maxController.maxFeatureControllerInstance.priceCeilingBanner.isFeatureEnabled) {
            val priceCeil = maxController.maxFeatureControllerInstance.priceCeilingBanner.cpmCeilToSet
            val res = maxController.maxPlatform.bannerSetDynamicBids(adUnit, priceCeil, null)
            if (res) {
                adUnit.cpmCeil = priceCeil
                updateNameToAdUnitMap(adUnit.name, adUnit)
            }
        }
        AdmonMediation.instance.featureController.uidIntegration.setUidTokenToNetworks()
        // On failure loadInProgress is cleared so a later load can try again; the request count
        // stays incremented.
        if (!maxController.maxPlatform.bannerLoad(adUnit, maxController.maxAmazon.isBannerEligible)) {
            adUnit.loadInProgress = false
            updateNameToAdUnitMap(adUnit.name, adUnit)
            AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "request_fail", "", "", "")
            return false
        }

        if (AdmonMediation.instance.featureController.bannerRequestTrackingFraction.shouldFireTracking()) {
            val eventId = "request"
            val eventInfo = adUnit.cpmCeil + "@" + adUnit.cpmFloor + "@0@" + 1
            val eventName = "banner"
            val performance = adUnit.requestCount.toString()
            val networkPlacement = adUnit.adUnitId + "@" + adUnit.name
            AdmonMediation.instance.mediation.trackAd(eventName, eventId, AdmonMediation.instance.applicationData.screen, performance, eventInfo, networkPlacement)
        }
        if (!shouldShow) {
            // Keep the requested banner hidden until show is called
            maxController.maxPlatform.bannerHide(adUnit)
        }
        return true
    }

    /**
     * Unlike load, this looks up the unit by the given name, so any name other than the registered
     * one reports false.
     */
    override fun isAvailable(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxBanners: isAvailable: placement - $placementName")
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxBanners: adUnit not present for banner in show")
            return false
        }
        return adUnit.loaded
    }

    /**
     * Only moves the banner on screen; it changes no state and sends no tracking.
     */
    fun changePosition(placementName: String, mediationBannerPlacementAtTop: Boolean) {
        Logger.d("Mediation: Max:", "MaxBanners: show: changePosition - $placementName")
        if (!isInitialized) {
            return
        }
        if (!MediationUtil.isValidString(placementName)) {
            Logger.e("Mediation: Max:", "MaxBanners: placement name not valid for banner in show")
            return
        }
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxBanners: adUnit not present for banner in show")
            return
        }
        maxController.maxPlatform.bannerChangePosition(adUnit, mediationBannerPlacementAtTop)
    }

    /**
     * shouldShow is set first, so if the banner isn't ready, onAdLoaded will call show again once
     * it loads.
     */
    override fun show(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxBanners: show: placement - $placementName")
        shouldShow = true
        if (!isInitialized) {
            return false
        }
        if (!MediationUtil.isValidString(placementName)) {
            Logger.e("Mediation: Max:", "MaxBanners: placement name not valid for banner in show")
            return false
        }
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxBanners: adUnit not present for banner in show")
            return false
        }
        // Returns true while loading because the banner will be shown from onAdLoaded.
        if (adUnit.loadInProgress) {
            Logger.d("Mediation: Max:", "MaxBanners: Banner load already in progress")
            return true
        }
        // An unloaded banner starts a load, and the result of that load call is returned.
        if (!adUnit.loaded) {
            return load("BANNER")
        }
        if (isHidden) AdmonMediation.instance.mediation.trackAd("banner", "show", "", "", "", adUnit.adUnitId)
        val res = maxController.maxPlatform.bannerShow(adUnit)
        // Set to false even when bannerShow fails, so a retry doesn't send another "show" event.
        isHidden = false
        if (!res) {
            return false
        }
        adUnit.incViewCount()
        adUnit.setViewTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)

        //We can show overlay only if banner is shown
        if (maxController.maxFeatureControllerInstance.confirmedClick.isFeatureEnabled && maxController.maxFeatureControllerInstance.confirmedClick.isBannerOverlayActive(adUnit.loadedNetwork, adUnit.adUnitId)) {
            maxController.maxPlatform.bannerShowOverlay()
        }
        return true
    }

    /**
     * Clearing shouldShow first means a load that finishes afterwards stays hidden, because
     * onAdLoaded skips show.
     */
    override fun hide(): Boolean {
        Logger.d("Mediation: Max:", "MaxBanners: hide")
        shouldShow = false
        if (!isInitialized) {
            return false
        }
        val placementName = "BANNER"
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxBanners: adUnit not present for banner in hide")
            return false
        }
        val res = maxController.maxPlatform.bannerHide(adUnit)
        // Set to true whatever bannerHide returns, so the next successful show will track "show"
        // again.
        isHidden = true
        if (!res) {
            return false
        }
        if (maxController.maxFeatureControllerInstance.confirmedClick.isFeatureEnabled) {
            maxController.maxPlatform.bannerHideOverlay()
        }
        AdmonMediation.instance.mediation.trackAd("banner", "hidden", "", "", "", adUnit.adUnitId)
        return true
    }

    /**
     * The map returned belongs to maxPlatform, and callers that change it affect every lookup
     * here.
     */
    fun getNameToAdUnitMap(): HashMap<String, AdUnitBanner> {
        return maxController.maxPlatform.bannerNameToAdUnitMap
    }

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return maxController.maxPlatform.getBannerAdUnitForAdUnitId(adUnitId)
    }

    private fun getAdUnitForName(placementName: String): AdUnitBanner? {
        return maxController.maxPlatform.getBannerAdUnitForName(placementName)
    }

    fun getNameForAdUnitId(adUnitId: String): String {
        return maxController.maxPlatform.getBannerNameForAdUnitId(adUnitId)
    }

    private fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        maxController.maxPlatform.updateBannerAdUnitIdToNameMap(adUnitId, name)
    }

    /**
     * Public so that other code can write back changes to a unit it fetched.
     */
    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitBanner) {
        maxController.maxPlatform.updateBannerNameToAdUnitMap(name, adUnit)
    }

    /**
     * Callbacks carry only the ad unit id, so the unit is found through the id map and cast to a
     * banner unit.
     */
    fun onAdLoaded(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner loaded")
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitBanner?
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxBanners: adUnit not present for banner in onAdLoaded")
            return
        }
        val event = "banner"
        val eventId = "load"
        val eventInfo = AdmonMediation.instance.applicationData.screen + "@1@1"
        // These timings are read before setLoadTimeStamp runs below, so they are measured against
        // timestamps set by earlier calls.
        val perf = adUnit.adTimeSinceRequest.toString() + "@" + adUnit.adTimeSinceLoad + "@" + adUnit.requestCount
        val monetization = ad.networkName + "@" + MediationUtil.formatStringDouble(ad.revenue * 1000, "%.6f")
        val adUnitName = adUnit.adUnitId + "@" + adUnit.name
        AdmonMediation.instance.mediation.trackAd(event, eventId, eventInfo, perf, monetization, adUnitName)
        val viewEventId = "view"
        val viewEventInfo = AdmonMediation.instance.applicationData.screen + "@0@" + adUnit.requestCount
        val viewPerf = adUnit.adTimeSinceLoad.toString() + "@" + adUnit.adTimeSinceView + "@" + adUnit.viewCount
        AdmonMediation.instance.mediation.trackAd(event, viewEventId, viewEventInfo, viewPerf, ad.networkName, adUnitName)
        // State is updated after both tracking calls, so show, called below, sees loaded as true
        // and loadInProgress as false.
        adUnit.loadInProgress = false
        adUnit.loaded = true
        adUnit.setLoadTimeStamp()
        adUnit.revenue = ad.revenue
        adUnit.loadedNetwork = ad.networkName
        adUnit.networkPlacement = ad.networkPlacement
        adUnit.creativeId = ad.adReviewCreativeId ?: ""
        updateNameToAdUnitMap(adUnit.name, adUnit)
        // This completes a show that was requested while the banner was still loading.
        if (shouldShow) {
            show("BANNER")
        }
        // The decision maker is told after any show; the non-null assertion throws if it isn't
        // set.
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdLoaded("BANNER")
    }

    /**
     * Resets the unit so that load and show can request again; no retry is started from here.
     */
    fun onAdLoadFailed(adUnitId: String, error: String) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner load failed")
        val adUnit = getAdUnitForAdUnitId(adUnitId) as AdUnitBanner?
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxBanners: adUnit not present for banner in onAdLoadFailed")
            return
        }
        adUnit.loadInProgress = false
        adUnit.loaded = false
        // Revenue is cleared so a failed load carries no value from the previous banner.
        adUnit.revenue = 0.0
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    /**
     * Only forwards to the decision maker; the unit's state is left unchanged.
     */
    fun onAdDisplayFailed(ad: MaxAdInfo, error: String) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner view failed")
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed("BANNER", error)
    }

    fun onAdClicked(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner clicked")
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdClicked("BANNER")
    }

    fun onAdExpanded(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner expanded")
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdExpanded("BANNER")
    }

    fun onAdCollapsed(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner collapsed")
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdCollapsed("BANNER")
    }

    /**
     * The ceiling is read from the feature controller at payment time, which can differ from
     * cpmCeil if the ceiling changed after the request.
     */
    fun onAdRevenuePaid(ad: MaxAdInfo) {
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitBanner?
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxBanners: adUnit not present for banner in onAdRevenuePaid")
            return
        }
        // remember the price ceiling in effect when the impression was paid
        adUnit.cpmCeilPostImpression = maxController.maxFeatureControllerInstance.priceCeilingBanner.cpmCeilToSet
    }

    /**
     * The body is empty, so reload requests have no effect on the banner.
     */
    override fun reload(placementName: String) {
        // Banners are not reloaded
    }
}
