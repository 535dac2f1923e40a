/*
 * Manages one named ad unit's preloaded interstitials through a separate preload model. It sets a
 * CPM floor from the user's historic CPM and the caching config, then asks the model to preload up
 * to a configured number of ads. It also reports whether ads are available and shows ads from that
 * pool. Load failures count toward retryCount only while the pool is empty. Past the configured
 * threshold, the preload session is destroyed and reloaded with a lower floor. After a close or
 * display failure, onAdShowCompleted compares the last paid revenue with a threshold and either
 * marks the unit loaded again or records a destroy event and loads again. Most ad events are
 * forwarded to the wrapping AdmobInterstitialController, and retryCount, prevImpressionRevenue,
 * prevAssignedAdUnitCpm and loadedCountAtRequest carry state between these paths.
 */
package `in`.mellavo.admon.adSources.admob.interstitial.preload

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.admob.interstitial.AdmobInterstitialController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.placementController.interstitialController.InterstitialCaching
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

class AdmobPreloadInterstitialController {
    private val preloadModel: AdmobPreloadInterstitialModel
    /**
     * Counts failed loads seen while the preload pool was empty. setCpmFloorForPreloadAdUnit
     * compares it with retryCountBeforeFloorDecrease to choose the decrease branch, and
     * onAdFailedToLoad sets it back to 0 after a floor-decrease reload.
     */
    private var retryCount = 0
    private val adUnitName: String
    /**
     * Holds the per-impression revenue from the most recent onRevenuePaid call. Nothing here
     * resets it, so onAdShowCompleted always compares against the latest value reported.
     */
    private var prevImpressionRevenue = 0.0
    /**
     * Holds the ad unit's cpm, captured just before a show. If onAdShowCompleted keeps the pool,
     * this value divided by 1000 becomes the unit's revenue again.
     */
    private var prevAssignedAdUnitCpm = 0.0
    /**
     * Becomes true once the preload model accepts any load. Nothing in this class sets it back to
     * false.
     */
    var initialLoadRequestSent = false
    /**
     * Stays -1 until a floor is first set successfully. After that it holds the loaded-unit count
     * used for the last floor, and onAdShowCompleted reuses it to pick the destroy threshold
     * bucket.
     */
    private var loadedCountAtRequest = -1
    private val interstitialCaching: InterstitialCaching
    private val interstitialController: AdmobInterstitialController

    constructor(interstitialController: AdmobInterstitialController, adUnitName: String) {
        this.interstitialController = interstitialController
        this.adUnitName = adUnitName
        preloadModel = AdmobPreloadInterstitialModel(this, adUnitName)
        // The caching instance is fetched once, here. The decision maker's interstitial controller
        // must therefore already exist when this controller is built.
        interstitialCaching = MultiMediationDecisionMaker.Companion.getInstance().getInterstitialController().getCachingInstance()
    }

    /**
     * Returns true only if four things all succeed: the ad unit is found, the floor is set,
     * maxAdsToPreload is not -1, and the preload model accepts the request. Any exception returns
     * false. Only the "initial_request" reason produces the ampreload tracking event.
     */
    suspend fun loadInterstitialAd(requestReason: String): Boolean {
        try {
            Logger.d("MultiMediation:", "interstitial: preload: loadInterstitialAd: start for ${adUnitName}")
            val adUnit: AdUnit = MultiMediationDecisionMaker.Companion.getInstance().getAdUnitForAdUnitName(adUnitName) ?: run {
                Logger.d("MultiMediation:", "interstitial: preload: loadInterstitialAd: adUnit not found for ${adUnitName}")
                return false
            }
            Logger.d("MultiMediation:","interstitial: preload: sending load call: ${adUnit.name}")
            // The unit is marked unloaded with zero revenue before any of the checks below. An
            // aborted load therefore leaves it in this reset state.
            adUnit.loaded = false
            adUnit.revenue = 0.0
            adUnit.resetRetryCount()
            adUnit.updateDataBeforeRequest(requestReason)

            val interstitialModel = MultiMediationDecisionMaker.Companion.getInstance().getInterstitialModel()
            // The count of loaded interstitial units selects both the floor multiplier bucket and
            // the maximum preload count, so both read the same snapshot.
            val currentLoadedCount = interstitialModel.getNumberOfLoadedAdUnits()
            val userHistoricCpm = interstitialModel.getAvgHistoricCpm()
            Logger.d("MultiMediation:","interstitial: preload: currLoadedCount: ${currentLoadedCount}, userHistoricCpm: ${userHistoricCpm}")

            // The floor is written to adUnit before maxAdsToPreload is checked. An abort for -1
            // therefore still leaves the new floor fields on the unit.
            val isFloorSet = setCpmFloorForPreloadAdUnit(adUnit, currentLoadedCount, userHistoricCpm)
            val maxAdsToPreload = interstitialCaching.getMaxAdsToPreload(currentLoadedCount)
            Logger.d("MultiMediation:", "interstitial: preload: floorStatus: ${isFloorSet}, maxAdsToPreload: ${maxAdsToPreload}")

            if (!isFloorSet) {
                Logger.d("MultiMediation:", "interstitial: preload: floor setting failed, aborting load")
                return false
            }
            if (maxAdsToPreload == -1) {
                Logger.d("MultiMediation:", "interstitial: preload: invalid maxAdsToPreload config, aborting load")
                return false
            }

            val loadStatus = preloadModel.loadInterstitialAd(adUnit, maxAdsToPreload)
            Logger.d("MultiMediation:", "interstitial: preload: preloadModel loadStatus: ${loadStatus}")
            // The pool size is recorded whether or not the model accepted the load.
            adUnit.preloadAdCountAtRequest = preloadModel.numAdsAvailable

            if (loadStatus) {
                initialLoadRequestSent = true
                if (requestReason == "initial_request") {
                    TrackingManager.getInstance().track("ad_tracking_ampreload", "interstitial", "preload_request_start", "", "", "", "${adUnit.adUnitId}.${adUnitName}")
                }
                Logger.d("MultiMediation:", "interstitial: preload: initial load request sent successfully")
            }
            return loadStatus
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "interstitial: preload: loadInterstitialAd:", e)
            return false
        }
    }

    /**
     * Returns false, leaving adUnit's floor fields unchanged, in three cases: the bucket index is
     * -1, the historic CPM is exactly 0.0, or the multiplier string does not split into exactly
     * two parts. On success it writes cpmFloor, userAvgCpmAtRequest, loadBucketIndex and
     * loadedCountAtRequest. For example, below the retry threshold, a historic CPM of 2.0 with
     * "1.5_0.8" gives floor 3.0, multiplier "1.5" and type fm1.
     */
    private fun setCpmFloorForPreloadAdUnit(adUnit: AdUnit, currLoadedCount: Int, userHistoricCpm: Double): Boolean {
        try {
            Logger.d("MultiMediation:","interstitial: preload: setCpmFloor: start - loadedCount: ${currLoadedCount}, userHistoricCpm: ${userHistoricCpm}, retryCount: ${retryCount}")
            val multiplierThresholdWithIndex = interstitialCaching.getPreloadMultiplierThresholdWithIndex(currLoadedCount)
            val floorMultipliersString = multiplierThresholdWithIndex.first
            val bucketIndex = multiplierThresholdWithIndex.second
            Logger.d("MultiMediation:", "interstitial: preload: setCpmFloor: multipliers: ${floorMultipliersString}, bucketIndex: ${bucketIndex}")

            if (bucketIndex == -1) {
                Logger.d("MultiMediation:","interstitial: preload: setCpmFloor: invalid multiplier bucket index")
                return false
            }
            if (userHistoricCpm == 0.0) {
                Logger.d("MultiMediation:", "interstitial: preload: setCpmFloor: userHistoricCpm is 0.0")
                return false
            }

            // The expected form is "start_min". "1.5_0.8" gives ["1.5", "0.8"], while "1.5" or
            // "1.5_0.8_0.5" is rejected by the size check.
            val floorMultipliers = floorMultipliersString.split("_")
            if (floorMultipliers.size != 2) {
                Logger.d("MultiMediation:","interstitial: preload: setCpmFloor: invalid floor multiplier format: ${floorMultipliersString}")
                return false
            }

            val startFloorMultiplier = floorMultipliers[0]
            val minFloorMultiplier = floorMultipliers[1]
            Logger.d("MultiMediation:","interstitial: preload: setCpmFloor: floorMultipliers: [${startFloorMultiplier}, ${minFloorMultiplier}]")

            // A missing or unparsable stored floor counts as 0.0, which forces the
            // startFloorMultiplier floor in the decrease branch.
            var currentCpmFloor = adUnit.cpmFloor.toDoubleOrNull() ?: 0.0
            Logger.d("MultiMediation:","interstitial: preload: setCpmFloor: current cpmFloor: ${currentCpmFloor}")

            // The threshold is read from the runtime config on every call, so a config change
            // takes effect at the next load.
            val retryCountBeforeFloorDecrease = interstitialCaching.getAdmobPreloadRuntimes().retryCountBeforeFloorDecrease
            var finalCpmFloor: Double

            // Once failures exceed the threshold, each reload lowers the existing floor instead of
            // recomputing it. A change of bucket, or a missing or unparsable floor, starts again
            // at startFloorMultiplier. For example, with historic CPM 2.0, multipliers "1.5_0.8"
            // and a decrease multiplier of 0.2, the floors go 3.0 -> 2.4 -> 1.92 -> 1.6, because
            // 1.536 is clamped up to 0.8 * 2.0.
            if (retryCount > retryCountBeforeFloorDecrease) {
                Logger.d("MultiMediation:", "interstitial: preload: setCpmFloor: retry count exceeded threshold, applying floor decrease logic")
                // loadBucketIndex still holds the previous request's bucket at this point, because
                // it is overwritten only after the floor is computed.
                if (currentCpmFloor == 0.0 || bucketIndex != adUnit.loadBucketIndex) {
                    // An unparsable start multiplier falls back to 1.0, which makes the floor
                    // equal to the historic CPM.
                    finalCpmFloor = userHistoricCpm * (startFloorMultiplier.toDoubleOrNull() ?: 1.0)
                    Logger.d("MultiMediation:", "interstitial: preload: setCpmFloor: setting floor with multiplier 1: ${finalCpmFloor}")
                    adUnit.cpmFloorMultiplier = startFloorMultiplier.toDoubleOrNull()?.toString() ?: "1.0"
                    adUnit.floorType = "fm1"
                    Logger.d("MultiMediation:", "interstitial: preload: setCpmFloor: set floor type to MULTIPLIER_1")
                } else {
                    // Lower the current floor step by step, but never below the second multiplier's floor
                    val floorDecreaseMultiplier = interstitialCaching.getAdmobPreloadRuntimes().floorDecreaseMultiplier
                    val decreasedCpmFloor = currentCpmFloor - (currentCpmFloor * floorDecreaseMultiplier)
                    // An unparsable min multiplier falls back to a minimum floor equal to the
                    // historic CPM.
                    val minAllowedCpmFloor = minFloorMultiplier.toDoubleOrNull()?.let { multiplier -> multiplier * userHistoricCpm } ?: (1.0 * userHistoricCpm)
                    Logger.d("MultiMediation:","interstitial: preload: setCpmFloor: decreasedFloor: ${decreasedCpmFloor}, minFloor: ${minAllowedCpmFloor}")

                    finalCpmFloor = maxOf(minAllowedCpmFloor, decreasedCpmFloor)
                    Logger.d("MultiMediation:","interstitial: preload: setCpmFloor: final cpmFloor after max: ${finalCpmFloor}")

                    // The multiplier and floor type are rewritten only when the clamp wins. A
                    // plain decrease step keeps the cpmFloorMultiplier and floorType of the
                    // earlier request, and an exact tie between the decreased floor and the
                    // minimum also counts as min_floor.
                    if (finalCpmFloor == minAllowedCpmFloor) {
                        adUnit.cpmFloorMultiplier = minFloorMultiplier.toDoubleOrNull()?.toString() ?: "1.0"
                        adUnit.floorType = "min_floor"
                    }
                }
            } else {
                finalCpmFloor = userHistoricCpm * (startFloorMultiplier.toDoubleOrNull() ?: 1.0)
                Logger.d("MultiMediation:", "interstitial: preload: setCpmFloor: retry count below threshold, using multiplier 1: ${finalCpmFloor}")
                adUnit.cpmFloorMultiplier = startFloorMultiplier.toDoubleOrNull()?.toString() ?: "1.0"
                adUnit.floorType = "fm1"
            }

            // Double.toString switches to scientific notation for very small or very large values.
            // userAvgCpmAtRequest is instead formatted through
            // MediationUtil.toNonScientificString.
            adUnit.cpmFloor = finalCpmFloor.toString()
            adUnit.userAvgCpmAtRequest = MediationUtil.toNonScientificString(userHistoricCpm)
            adUnit.loadBucketIndex = bucketIndex
            // This count is saved only when a floor is actually set, so onAdShowCompleted sees the
            // count behind the floor now in use.
            loadedCountAtRequest = currLoadedCount
            return true
        } catch (e: Exception) {
            Logger.e("MultiMediation:","interstitial: preload", e)
            return false
        }
    }

    /**
     * Reads the pool size directly, where showAd asks preloadModel.isInterstitialLoaded.
     * Exceptions are logged and reported as not loaded.
     */
    fun isInterstitialLoaded(): Boolean {
        try {
            val adsAvailable = preloadModel.numAdsAvailable
            val isLoaded = adsAvailable > 0
            Logger.d("MultiMediation:","interstitial: preload: isInterstitialLoaded: numAds: $adsAvailable, isLoaded: $isLoaded")
            return isLoaded
        } catch (e: Exception) {
            Logger.e("MultiMediation:","interstitial: preload: isInterstitialLoaded", e)
            return false
        }
    }

    /**
     * Returns false when the model has nothing loaded or when an exception occurs. The unit's cpm
     * is captured before showing, so onAdShowCompleted can restore the unit's revenue if the pool
     * is kept.
     */
    fun showAd(): Boolean {
        Logger.d("MultiMediation:","interstitial: preload: preloadInterstitialController: showAd: ${adUnitName}")
        try {
            if (preloadModel.isInterstitialLoaded()) {
                val adUnit = MultiMediationDecisionMaker.Companion.getInstance().getAdUnitForAdUnitName(adUnitName)
                prevAssignedAdUnitCpm = adUnit?.cpm ?: 0.0
                val success = preloadModel.showInterstitialAd()
                Logger.d("MultiMediation:","interstitial: preload: preloadInterstitialController: showAd: ${success}, ${adUnitName}")
                return success
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:","exception in admob preload", e)
        }
        return false
    }

    /**
     * Runs after each close or display failure. It derives a revenue threshold from the destroy
     * multiplier for loadedCountAtRequest. For example, multiplier 1.2 and historic CPM 2.0 give
     * 0.0024. Revenue of 0.003 keeps the pool and marks the unit loaded with prevAssignedAdUnitCpm
     * / 1000. Revenue of 0.002 records a destroy event and reloads with reason
     * "view_or_not_highest".
     */
    private suspend fun onAdShowCompleted() {
        Logger.d("MultiMediation:","interstitial: preload: onAdShowCompleted: start for ${adUnitName}")
        val interstitialModel = MultiMediationDecisionMaker.Companion.getInstance().getInterstitialModel()
        val userHistoricCpm = interstitialModel.getAvgHistoricCpm()
        // When no floor has been set yet, loadedCountAtRequest is still -1. The bucket returned
        // for that value depends on the caching configuration.
        val multiplierWithIndex = interstitialCaching.getPreloadDestroyThresholdWithIndex(loadedCountAtRequest)

        Logger.d("MultiMediation:","interstitial: preload: onAdShowCompleted: userHistoricCpm: ${userHistoricCpm}, loadedCountAtRequest: ${loadedCountAtRequest}")
        Logger.d("MultiMediation:", "interstitial: preload: onAdShowCompleted: prevImpressionRevenue: ${prevImpressionRevenue}")

        // cpm is per thousand impressions, revenue is per single impression
        val revenueThreshold = (multiplierWithIndex.first * userHistoricCpm) / 1000
        Logger.d("MultiMediation:", "interstitial: preload: onAdShowCompleted: calculated revenueThreshold: ${revenueThreshold}")

        // A -1 bucket always keeps the pool, whatever the revenue. If the pool is empty by then,
        // the unit's loaded and revenue fields are left as they are.
        if (multiplierWithIndex.second == -1 || prevImpressionRevenue > revenueThreshold) {
            if (preloadModel.isInterstitialLoaded()) {
                MultiMediationDecisionMaker.Companion.getInstance().getAdUnitForAdUnitName(adUnitName)?.let {
                    it.loaded = true
                    it.revenue = prevAssignedAdUnitCpm / 1000
                }
            }
            return
        }

        Logger.d("MultiMediation:", "interstitial: preload: onAdShowCompleted: revenue below threshold, loading new ad")
        val adUnit = MultiMediationDecisionMaker.Companion.getInstance().getAdUnitForAdUnitName(adUnitName)
        // The destroy is only tracked here. The preload session itself is not destroyed before the
        // new load is requested.
        AdmonMediation.Companion.getInstance().getFeatureController().unifiedTracking
            .destroyTracking(adUnit, "admonPreloading", "IT_THRESHOLD_HIGHER", 1)
        loadInterstitialAd("view_or_not_highest")
    }

    /**
     * Updates the ad info, stores the current pool size on the unit and tracks the request as
     * initial_request. The load is forwarded to the wrapping controller even if that bookkeeping
     * throws.
     */
    fun onAdLoaded(adUnitName: String, adData: AdData) {
        Logger.d("MultiMediation:","interstitial: preload: admobPreloadInterController: interstitial: onAdLoaded - adUnitName: ${adUnitName}")
        try {
            val adUnit = MultiMediationDecisionMaker.Companion.getInstance().getAdUnitForAdUnitName(adUnitName)
            MultiMediationDecisionMaker.Companion.getInstance().updateAdInfo(adUnitName, adData.networkName, adData.networkPlacement, adData.creativeId, adData.creativeId, null)
            if (adUnit != null) {
                adUnit.preloadAdCountAtRequest = preloadModel.numAdsAvailable
            }
            AdmonMediation.Companion.getInstance().getFeatureController().unifiedTracking
                .requestTracking(adUnit, "initial_request")
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "interstitial: preload", e)
        }
        interstitialController.onAdLoaded(adUnitName, adData)
    }

    /**
     * The work runs in a coroutine on the default dispatcher, so the pool size and retryCount are
     * read after this call returns. With ads still in the pool, the failure is recorded only on
     * the unit's retry count and the wrapper is not told. For example, with a threshold of 2, the
     * third failure with an empty pool destroys the session and reloads.
     */
    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        Logger.d("MultiMediation:","interstitial: preload: onAdFailedToLoad - adUnitName: ${adUnitName}, error: ${errorString}")

        ExecutorUtil.launchDefault({
            val adsAvailable = preloadModel.numAdsAvailable
            Logger.d("MultiMediation:", "interstitial: preload: onAdFailedToLoad: numAdsAvailable: ${adsAvailable}")

            val adUnit = MultiMediationDecisionMaker.Companion.getInstance().getAdUnitForAdUnitName(adUnitName)

            if (adUnit != null) {
                adUnit.preloadAdCountAtRequest = preloadModel.numAdsAvailable
            }
            // Every failure, pool empty or not, is first recorded as a request under the
            // initial_request reason.
            AdmonMediation.Companion.getInstance().getFeatureController().unifiedTracking.requestTracking(adUnit, "initial_request")

            if (adsAvailable != 0) {
                AdmonMediation.Companion.getInstance().getFeatureController().unifiedTracking.loadFail(adUnit, errorString)
                adUnit?.incRetryCount()
            } else {
                // The wrapper hears about a failure only when no preloaded ad is left to show.
                interstitialController.onAdFailedToLoad(adUnitName, errorString)
                retryCount++
                Logger.d("MultiMediation:","interstitial: preload: onAdFailedToLoad: retryCount incremented to: ${retryCount}")

                val retryCountThreshold = interstitialCaching.getAdmobPreloadRuntimes().retryCountBeforeFloorDecrease
                Logger.d("MultiMediation:","interstitial: preload: onAdFailedToLoad: retryThreshold: ${retryCountThreshold}")

                if (retryCount > retryCountThreshold) {
                    Logger.d("MultiMediation:","interstitial: preload: onAdFailedToLoad: destroying current preload session and reloading with decreased floor")
                    preloadModel.destroyPreloadInterstitialAd()
                    // retryCount is reset only after this call. setCpmFloorForPreloadAdUnit
                    // therefore still sees it above the threshold and takes the decrease branch.
                    // Resetting it first would reload at the startFloorMultiplier floor.
                    loadInterstitialAd("floor_decrease")
                    retryCount = 0
                }
            }
            // This runs after both branches. After a floor-decrease reload, the unit's recorded
            // reason therefore ends as retry_request.
            adUnit?.updateDataBeforeRequest("retry_request")
        })
    }

    fun onAdOpened(adUnitName: String, adData: AdData) {
        Logger.d("MultiMediation:", "interstitial: preload: onAdOpened - adUnitName: ${adUnitName}")
        interstitialController.onAdOpened(adUnitName, adData)
    }

    /**
     * Inside the coroutine, the wrapper is notified of the close before the revenue check decides
     * whether to keep the pool.
     */
    fun onAdClosed(adUnitName: String) {
        ExecutorUtil.launchDefault({
            Logger.d("MultiMediation:", "interstitial: preload: onAdClosed - adUnitName: ${adUnitName}")
            interstitialController.onAdClosed(adUnitName)
            onAdShowCompleted()
        })
    }

    fun onAdClicked(adUnitName: String) {
        Logger.d("MultiMediation:","interstitial: preload: onAdClicked - adUnitName: ${adUnitName}")
        interstitialController.onAdClicked(adUnitName)
    }

    fun onAdImpression(adUnitName: String, adData: AdData) {
        Logger.d("MultiMediation:","interstitial: preload: onAdImpression - adUnitName: ${adUnitName}")
        interstitialController.onAdImpression(adUnitName, adData)
    }

    /**
     * A display failure goes through the same revenue check as a close. It uses whatever revenue
     * was last reported through onRevenuePaid.
     */
    fun onAdDisplayFailed(adUnitName: String, errorString: String) {
        ExecutorUtil.launchDefault({
            Logger.d("MultiMediation:","interstitial: preload: onAdDisplayFailed - adUnitName: ${adUnitName}, error: ${errorString}")
            interstitialController.onAdDisplayFailed(adUnitName, errorString)
            onAdShowCompleted()
        })
    }

    /**
     * The revenue is only stored here and is consumed later by onAdShowCompleted, then forwarded
     * to the wrapper.
     */
    fun onRevenuePaid(adUnitName: String, revenue: Double, adData: AdData) {
        Logger.d("MultiMediation:","interstitial: preload: onRevenuePaid - adUnitName: ${adUnitName}, revenue: ${revenue}")
        prevImpressionRevenue = revenue
        interstitialController.onRevenuePaid(adUnitName, revenue, adData)
    }
}
