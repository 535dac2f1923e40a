/*
 * Decides when a banner ad is shown, hidden, refreshed and reloaded, and tracks the one unit in
 * view by name in adUnitNameInView. Game calls to showAnyAdAvailable and hideBanner set the
 * shouldShow flag, and every internal show path checks it first. initialize sets up the banner ad
 * model and its units one at a time, and is meant to run once. With banner caching on,
 * checkAndShowBanner shows the first loaded unit from sortedAdUnitNames and starts delayed
 * coroutines that reload the unit and call checkAndShowBanner again. Without caching,
 * showAnyAdAvailable tries each unit in map order until one shows.
 */
package `in`.mellavo.admon.multiMediation.placementController.bannerController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.delay
import kotlin.math.min
import kotlin.math.pow

class BannerController(private val decisionMaker: MultiMediationDecisionMaker) {
    /**
     * Set before the first suspension point and never reset, so a second or overlapping initialize
     * call returns at once.
     */
    private var isInitialized = false
    /**
     * Time of the last show attempt, from MediationUtil.getCurrentTimestamp; the refresh window
     * and the refresh coroutine both measure from it.
     */
    private var bannerShownAt: Long = 0L
    /**
     * Starts at 0, so the first refresh request falls into the hide-and-reshow branch until a
     * refresh interval has been recorded.
     */
    private var lastShownBannerRefreshInterval: Long = 0
    /**
     * An empty string means no banner is in view; it is set only after checkAndShowAd succeeds and
     * cleared only after a successful hide.
     */
    private var adUnitNameInView: String = ""
    /**
     * Changed only by game calls; internal callers such as onAdLoaded and the refresh coroutine
     * only read it.
     */
    private var shouldShow: Boolean = false
    val bannerCaching = BannerCaching()

    val isBannerCachingEnabled: Boolean get() = bannerCaching.bannerCachingEnabled

    // FLOW

    private var bannerVariant: Int = 0
    fun getVariant(): Int = bannerVariant
    /**
     * JvmName renames the JVM getter, which would otherwise clash with getVariant.
     */
    @get:JvmName("variantOf") val variant: Int get() = getVariant()
    /**
     * initialize reads the stored variant for the caching setup, so it sees 0 unless this ran
     * first.
     */
    fun updateVariant() {
        bannerVariant = AdmonMediation.getInstance().admonConfig.getExperimentVariant("admon_multi_mediation_banner_psg")
        Logger.d("MultiMediation:", "bannerController: banner variant is: $bannerVariant")
    }

    suspend fun initialize() {
        if (isInitialized) return
        isInitialized = true
        Logger.d("MultiMediation:", "bannerController: controller initialize")

        // Auto refresh is turned off before the model initializes; in caching mode, refreshing
        // then runs through the coroutines started in checkAndShowBanner.
        if (bannerCaching.loadBannerCaching(getVariant())) {
            decisionMaker.bannerAdModel.setAutoRefreshStatus(false)
        }

        Logger.d("MultiMediation:", "bannerController: initializing adModel")

        decisionMaker.bannerAdModel.initialize()

        // Without caching, only the default banner unit is initialized, with 5 passed as
        // timeToInitialize.
        if (bannerCaching.bannerCachingEnabled) {
            initializeAdUnits(bannerCaching.adUnitsToInit, bannerCaching.timeToInitialize)
        } else {
            // 2 is the banner ad type
            initializeAdUnits(mutableListOf(MultiMediationEligibility.getInstance().getDefaultAdUnitName(2)), 5)
        }
    }

    /**
     * Initializes units one at a time; before every unit after the first it waits for free memory,
     * and after each successful init it pauses timeToInitialize seconds. For example, three units
     * with 5 hold the caller for about 15 seconds, and a failed init skips its pause.
     */
    private suspend fun initializeAdUnits(adUnitsToInitialize: List<String>, timeToInitialize: Int) {
        Logger.d("MultiMediation:", "bannerModel: initializing banner adUnits.")
        if (adUnitsToInitialize.isEmpty()) {
            Logger.d("MultiMediation:", "bannerModel: adUnits empty, returning ")
            return
        }

        for (i in adUnitsToInitialize.indices) {
            val adUnit = adUnitsToInitialize[i]
            Logger.d("MultiMediation:", "bannerModel: initializing $adUnit")
            if (i != 0) MediationUtil.waitForMinMemoryAvailable(timeToInitialize)
            val initialized = decisionMaker.bannerAdModel.initAdUnit(adUnit, timeToInitialize)
            if (initialized) delay(timeToInitialize * 1000L)
        }
    }

    /**
     * Without caching, returns the model's keys in the map's own order. With caching, it drops
     * unknown and unloaded units and sorts the rest by loadTimeStamp. It looks units up through
     * the singleton, not through the injected decisionMaker.
     */
    val sortedAdUnitNames: List<String>
        get() {
            val adUnitNames = decisionMaker.bannerAdModel.nameToAdUnitMap.keys.toMutableList()
            if (!bannerCaching.bannerCachingEnabled) return adUnitNames


            // remove the ones which aren't loaded
            adUnitNames.removeAll { adUnitName: String ->
                val adUnit = MultiMediationDecisionMaker.getInstance().getAdUnitForAdUnitName(
                    adUnitName
                )
                adUnit == null || !adUnit.loaded
            }

            // sort by earliest/latest loaded
            if (bannerCaching.earliestLoadedShowFlag) {
                // Sorts by loadTimeStamp, earliest first; an unknown unit counts as 0. Index 0 is
                // the unit checkAndShowBanner shows.
                adUnitNames.sortBy { adUnitName: String ->
                    val adUnit = MultiMediationDecisionMaker.getInstance().getAdUnitForAdUnitName(
                        adUnitName
                    )
                    adUnit?.loadTimeStamp ?: 0L
                }
            } else {
                // Latest first: timestamps 100, 300 and 200 come out as 300, 200, 100.
                adUnitNames.sortByDescending { adUnitName: String ->
                    val adUnit = MultiMediationDecisionMaker.getInstance().getAdUnitForAdUnitName(
                        adUnitName
                    )
                    adUnit?.loadTimeStamp ?: 0L
                }
            }

            return adUnitNames
        }

    // GAME CALLS

    fun getAdUnitNameInView(): String {
        return adUnitNameInView
    }

    /**
     * A game call records the request time and arms shouldShow; a non-game call only proceeds if
     * the game has already asked. If a banner is already in view, this returns true without
     * showing again.
     */
    fun showAnyAdAvailable(isGameCall: Boolean): Boolean {
        if (isGameCall) {
            MultiMediationDecisionMaker.getInstance().bannerAdModel.setGameViewRequestTime()
            shouldShow = true
        }

        if (!shouldShow) return false


        if (adUnitNameInView.isNotEmpty()) return true

        if (bannerCaching.bannerCachingEnabled) {
            return checkAndShowBanner(null)
        }

        if (adUnitNameInView.isEmpty()) {
            val adUnitNames = sortedAdUnitNames
            if (adUnitNames.isEmpty()) return false
            Logger.d("MultiMediation:", "bannerController: sending showCall: $adUnitNames")
            // The first unit that shows becomes the one in view and is tracked; later units are
            // not tried.
            for (adUnitName in adUnitNames) {
                val shown = MultiMediationDecisionMaker.getInstance().checkAndShowAd(
                    adUnitName,
                    2
                )
                if (shown) {
                    adUnitNameInView = adUnitName
                    AdmonMediation.getInstance().featureController.unifiedTracking.bannerShow(
                        decisionMaker.getAdUnitForAdUnitName(
                            adUnitNameInView
                        )
                    )
                    return true
                }
            }
            return false
        }

        return true
    }

    /**
     * A game call disarms shouldShow even when nothing is in view. A call with isGameCall false,
     * as used by refresh, leaves it armed and skips the counters and tracking. If the hide fails,
     * the name stays in view and false is returned.
     */
    fun hideBanner(isGameCall: Boolean): Boolean {
        if (isGameCall) shouldShow = false
        Logger.d(
            "MultiMediation:",
            "bannerController: hideBanner, adUnitNameInView: $adUnitNameInView"
        )
        if (adUnitNameInView.isNotEmpty()) {
            val hidden = MultiMediationDecisionMaker.getInstance().hideBanner(adUnitNameInView)
            if (hidden) {
                if (isGameCall) {
                    decisionMaker.bannerAdModel.incrementBannerHiddenCount()
                    decisionMaker.bannerAdModel.setLastBannerHiddenTime()
                    AdmonMediation.getInstance().featureController.unifiedTracking.bannerHidden(
                        decisionMaker.getAdUnitForAdUnitName(
                            adUnitNameInView
                        )
                    )
                }
                adUnitNameInView = ""
            }
            return hidden
        }

        return true
    }

    // INTERNAL CALLS (GAME DECIDING)

    internal fun checkAndShowBanner(adUnitToShow: AdUnit?): Boolean {
        // Always shows index 0 of the sorted list, which is the earliest or latest loaded unit.
        if (!shouldShow || decisionMaker.getIsAppPaused()) return false


        val adUnitNames = sortedAdUnitNames
        if (adUnitNames.isEmpty()) return false

        val adUnit = decisionMaker.getAdUnitForAdUnitName(
            adUnitNames[0]
        ) ?: return false
        // Every name in the banner model is expected to resolve to an AdUnitBanner.
        var adUnitBanner = adUnit as AdUnitBanner

        val timeNow = MediationUtil.getCurrentTimestamp()
        val isBannerShown: Boolean
        if (adUnitNameInView.isEmpty()) { // just show, banner not in view
            if (!shouldShow) return false
            bannerShownAt = timeNow
            isBannerShown =
                decisionMaker.checkAndShowAd(adUnitBanner.name, 2)
            if (isBannerShown) {
                adUnitNameInView = adUnitBanner.name
                AdmonMediation.getInstance().featureController.unifiedTracking.bannerShow(adUnit)
            }
        } else {
            // A refresh for a specific unit, arriving inside the window, may only re-show the unit
            // in view. For example, with bannerShownAt 1000, interval 30 and now 1010, any other
            // unit returns false. Clearing showScheduled lets a new refresh timer start below. Any
            // other case hides the current banner without disarming shouldShow and shows the top
            // unit, so a null from onAdLoaded can replace the banner in view.
            if (adUnitToShow != null && (timeNow < bannerShownAt + lastShownBannerRefreshInterval) && adUnitNameInView.isNotEmpty()) {
                if (adUnitNameInView != adUnitToShow.name) return false
                val unit = decisionMaker.getAdUnitForAdUnitName(
                    adUnitNameInView
                ) ?: return false
                adUnitBanner = unit as AdUnitBanner
                adUnitBanner.showScheduled = false
            } else {
                hideBanner(false) // hide currently showing one here as well
            }

            bannerShownAt = timeNow
            Logger.d("MultiMediation:", "bannerController: sending show call from checkAndShow: " + adUnitBanner.name + " 2")
            isBannerShown = decisionMaker.checkAndShowAd(
                adUnitBanner.name,
                2
            )
            // If the show fails after the hide, nothing is in view and the method returns false.
            if (isBannerShown) adUnitNameInView = adUnitBanner.name
        }
        if (!isBannerShown) return false

        // The pair's first value is the refresh delay and its second the reload delay, both in
        // seconds. A first value of -1 keeps the previously recorded interval.
        val refreshReload = bannerCaching.getRefreshReloadForAdUnit(adUnitBanner)
        if (refreshReload.first.toInt() != -1) lastShownBannerRefreshInterval = refreshReload.first.toLong()


        // loadScheduled allows one pending reload per unit. The coroutine looks the unit up again
        // by name and stops if it is gone.
        if (!adUnitBanner.loadScheduled) {
            adUnitBanner.loadScheduled = true
            val adUnitName = adUnitBanner.name
            ExecutorUtil.launchDefault({
                try {
                    delay(refreshReload.second * 1000L)
                    val adUnitAfterTime = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return@launchDefault
                    val banner = adUnitAfterTime as AdUnitBanner
                    banner.loadScheduled = false
                    Logger.d("MultiMediation:", "bannerController: Reload: sending reload call " + banner.name)
                    decisionMaker.bannerAdModel.calculateCeilFloorAndLoad(
                        banner.name,
                        "view"
                    )
                } catch (e: Exception) {
                    Logger.e("MultiMediation:", "Exception occurred", e)
                }
            })
        }

        // showScheduled allows one pending refresh per unit. When it fires, it refreshes only if
        // the window has passed since the last show and the game still wants a banner. For
        // example, with first 30 and bannerShownAt moved to 1020 by a later show, a check at 1040
        // fails and no refresh happens. Calling checkAndShowBanner restarts the cycle.
        if (!adUnitBanner.showScheduled) {
            adUnitBanner.showScheduled = true
            val adUnitName = adUnitBanner.name
            ExecutorUtil.launchDefault({
                try {
                    delay(refreshReload.first * 1000L)
                    val adUnitAfterTime = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return@launchDefault
                    val banner = adUnitAfterTime as AdUnitBanner
                    banner.showScheduled = false
                    Logger.d(
                        "MultiMediation:", "bannerController: Execute Refresh: " +
                            "shouldRefresh: " + (bannerShownAt + refreshReload.first <= MediationUtil.getCurrentTimestamp()) +
                            " gameShowStatus:" + shouldShow
                    )
                    if (bannerShownAt + refreshReload.first <= MediationUtil.getCurrentTimestamp() && shouldShow) {
                        Logger.d("MultiMediation:", "bannerController: Refresh: sending refresh call ${banner.name}")
                        checkAndShowBanner(banner)
                    }
                } catch (e: Exception) {
                    Logger.e("MultiMediation:", "Exception occurred", e)
                }
            })
        }

        return true
    }

    // CALL BACKS

    fun onAdLoaded(adUnitName: String) {
        // Acts only while the game wants a banner. In caching mode, a unit name that doesn't
        // resolve passes null, which takes the hide-and-show path.
        if (!shouldShow) return
        // try showing again
        if (bannerCaching.bannerCachingEnabled) {
            checkAndShowBanner(decisionMaker.getAdUnitForAdUnitName(adUnitName))
        } else {
            showAnyAdAvailable(false)
        }
    }

    fun onAdDisplayed(adUnitName: String) {
        Logger.d("MultiMediation:", "bannerController: onAdDisplayed received for $adUnitName")

    }


    fun onAdLoadFailed(adUnitName: String) {
        val adUnit = decisionMaker.getAdUnitForAdUnitName(
            adUnitName
        ) ?: return

        // Backoff of 2^retryCount seconds with the exponent capped at 6: 0 gives 1s, 3 gives 8s
        // and 10 gives 64s. An unknown unit gets no retry.
        val retryCount = min(6, adUnit.retryCount)
        val loadAfter = 2.0.pow(retryCount.toDouble())

        ExecutorUtil.launchDefault({
            delay(loadAfter.toLong() * 1000)
            decisionMaker.bannerAdModel.calculateCeilFloorAndLoad(adUnitName, "retry_request")
        })
    }

    //Flutter calls
    fun getEligibleAdUnitNames(): List<String> {
        // Returns a copy of the caching list, or the default banner unit when caching is off.
        if (bannerCaching.bannerCachingEnabled) return bannerCaching.adUnitsToInit.toMutableList()
        return mutableListOf(MultiMediationEligibility.getInstance().getDefaultAdUnitName(2))
    }

    fun setShouldShowFlutterBanner(flutterBanner: Boolean) {
        //TODO check if curr banner being shown
    }


    fun addBannerToFlutterView(){
        MultiMediationDecisionMaker.getInstance().addBannerToFlutterView()
    }

    /**
     * The parameter shadows the shouldShow field, and the field is not changed here.
     */
    fun showOrHideFlutterBanner(shouldShow :Boolean){
        MultiMediationDecisionMaker.getInstance().showOrHideFlutterBanner(shouldShow)
    }

    protected fun showOrHideFlutterBanner(showBanner: String): Boolean {
        return true
    }
}
