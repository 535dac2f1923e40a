package `in`.mellavo.admon.adSources.admob.banners

import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.admob.AdmobAds
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.abInfra.AbInfra
import `in`.mellavo.admon.util.Logger

class AdmobBannerController(private val admobAds: AdmobAds, private val decisionMaker: MultiMediationDecisionMaker) {

    /**
     * One model per ad unit name, reused across loads. Insertion order fixes the order in which
     * hideAllBannerAdViews walks them.
     */
    private val bannerAds: MutableMap<String, AdmobBannerModel> = LinkedHashMap()

    fun loadBannerAd(adUnit: AdUnit): Boolean {
        Logger.d("MultiMediation:", "banner: admobBannerController: sending load call: ${adUnit.getName()}")
        return try {
            if(decisionMaker.bannerController.bannerCaching.isPcbEligible()) {
                // Ceil logic should be executed here as we are updating the adUnitId
                val updatedAdUnitId = getUpdatedAdUnitIdForCeil(adUnit)
                Logger.d("MultiMediation:", "banner: updated adUnitId after Ceil is: $updatedAdUnitId")
                // adUnitId is overwritten in place before loading, so the model loads the
                // ceil-selected id.
                adUnit.adUnitId = updatedAdUnitId
            }
            var bannerAd = bannerAds[adUnit.getName()]
            if (bannerAd == null) {
                bannerAd = AdmobBannerModel(this, adUnit.getName())
            }
            bannerAds[adUnit.getName()] = bannerAd
            bannerAd.loadBannerAd(adUnit)
        } catch (e: Exception) {
            Logger.e("MultiMediation:","Exception occurred",e)
            false
        }
    }

    private fun getUpdatedAdUnitIdForCeil(adUnit: AdUnit): String {
        return try {
            val placementsInfo = AbInfra.getInstance().getPlacementsInfoForAdUnit(adUnit.getName())
                ?: return adUnit.getAdUnitId()

            val selectedAdUnitId = when {
                // If ceil property of the adUnit is "no_ceil", return the default ad unit ID
                adUnit.getCeilType() == "no_ceil" ->
                    placementsInfo.defaultAdUnit
                // If no ceil ad units are available, return the default ad unit ID
                placementsInfo.ceilAdUnits.isEmpty() ->
                    placementsInfo.defaultAdUnit
                else -> {
                    // If the cpmCeil is not a valid double, return the default ad unit ID
                    val cpmCeil = adUnit.getCpmCeil().toDoubleOrNull()
                    if (cpmCeil == null) {
                        placementsInfo.defaultAdUnit
                    } else {
                        // Find the ceil ad units that are greater than the cpmCeil
                        val filteredCeilAdUnits = placementsInfo.ceilAdUnits.keys.filter { it > cpmCeil }

                        // Find the minimum value among the filtered ceil ad units
                        val minValue = filteredCeilAdUnits.minOrNull()

                        // Get the ad unit ID based on following fallback strategy :
                        // 1. Closest greater ceil
                        // 2. Max ceil
                        // 3. Default
                        val adUnitId = when {
                            // If there is a minimum value, return the corresponding ad unit ID
                            minValue != null -> {
                                val selectedAdUnit = placementsInfo.ceilAdUnits[minValue]
                                selectedAdUnit ?: placementsInfo.defaultAdUnit
                            }
                            // If there is a maximum value, return the corresponding ad unit ID
                            placementsInfo.ceilAdUnits.keys.maxOrNull() != null -> {
                                val maxElt = placementsInfo.ceilAdUnits.keys.maxOrNull()
                                val selectedAdUnit = placementsInfo.ceilAdUnits[maxElt]
                                selectedAdUnit ?: placementsInfo.defaultAdUnit
                            }
                            else -> {
                                placementsInfo.defaultAdUnit
                            }
                        }
                        adUnitId
                    }
                }
            }
            // Any result equal to the default id marks the unit no-ceil, even when a ceil entry
            // maps to that same id.
            if (selectedAdUnitId == placementsInfo.defaultAdUnit) {
                adUnit.setNoCeil()
            }
            selectedAdUnitId
        } catch (e: Exception) {
            // If an exception occurs, log the error and return the current ad unit ID
            Logger.e("MultiMediation:","banner: exception in getUpdatedAdUnitIdForCeil",e)
            // setNoCeil is skipped on this path as well.
            adUnit.getAdUnitId()
        }
    }


    fun showAd(adUnit: AdUnit): Boolean {
        return try {
            Logger.d("MultiMediation:","banner: admobBannerController: showAd: ${adUnit.getName()}")
            // An unknown name returns false before anything is hidden.
            val admobBannerModel = bannerAds[adUnit.getName()] ?: return false

            // Every banner, including the target, is hidden first, so the target stays hidden if
            // it is not loaded and false is returned.
            hideAllBannerAdViews()

            return if (admobBannerModel.isBannerLoaded()) {
                val showAdStatus = admobBannerModel.showBannerAd()
                Logger.d(
                    "MultiMediation:",
                    "banner: admobBannerController: showAdStatus: $showAdStatus, ${adUnit.getName()}"
                )
                showAdStatus
            } else {
                false
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:","Exception occurred",e)
            false
        }
    }

    fun hideBannerAd(adUnitName: String): Boolean {
        return try {
            val admobBannerModel = bannerAds[adUnitName] ?: return false
            admobBannerModel.hideBannerAd()
            true
        } catch (e: Exception) {
            Logger.e("MultiMediation:","Exception occurred",e)
            false
        }
    }


    private fun hideAllBannerAdViews() {
        try {
            for (entry in bannerAds.entries) {
                entry.value.hideBannerAd()
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:","Exception occurred",e)
        }
    }



    private fun getUpdatedAdUnitId(adUnit: AdUnit): String? {
        return adUnit.getAdUnitId()
    }


    fun onAdLoaded(adUnitName: String,adData: AdData){
        // Listeners are notified before any re-show, so the load event precedes the show.
        admobAds.onAdLoaded(adUnitName, adData)
        
        // Show the newly loaded banner if auto-refresh is enabled and this adUnit is currently in view
        if (decisionMaker.getBannerAdModel().shouldAutoRefreshBanners() &&
            decisionMaker.getBannerController().getAdUnitNameInView() == adUnitName) {
            val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName)
            if (adUnit != null) {
                showAd(adUnit)
            }
        }
    }

    fun onAdFailedToLoad(adUnitName: String,errorString: String){
        admobAds.onAdFailedToLoad(adUnitName, errorString)
    }
    fun onAdOpened(adUnitName: String,adData: AdData){
        admobAds.onAdOpened(adUnitName, adData)
    }
    fun onAdClosed(adUnitName: String){
        admobAds.onAdClosed(adUnitName)
    }
    fun onAdClicked(adUnitName: String){
        admobAds.onAdClicked(adUnitName)
    }
    fun onAdImpression(adUnitName: String,adData: AdData){
        admobAds.onAdImpression(adUnitName, adData)
    }
    fun onRevenuePaid(adUnitName: String,revenue: Double,adData: AdData){
        admobAds.onRevenuePaid(adUnitName, revenue,adData)
    }
}
