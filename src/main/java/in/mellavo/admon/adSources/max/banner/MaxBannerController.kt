/*
 * Keeps one MaxBannerModel per ad unit name, in insertion order, and routes load, show and hide
 * calls to it. Model callbacks come back here and are forwarded to MaxAds. A model is created on
 * the first load for a name, so show and hide return false for a name that was never loaded. After
 * a load, if auto-refresh is on and that unit is the banner in view, the banner is shown again at
 * once.
 */
package `in`.mellavo.admon.adSources.max.banner

import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.max.MaxAds
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.Logger

class MaxBannerController (private val maxAds: MaxAds, private val decisionMaker: MultiMediationDecisionMaker) {
    private val bannerAds: MutableMap<String, MaxBannerModel> = LinkedHashMap<String, MaxBannerModel>()

    fun loadBannerAd(adUnit: AdUnit): Boolean {
        Logger.d("MultiMediation:", "max: banner: sending load call: " + adUnit.getName());
        try {
            // An existing model for the name is reused; a null name makes the !! throw, and the
            // catch then returns false.
            var bannerModel = bannerAds.get(adUnit.getName())
            if (bannerModel == null)
                bannerModel = MaxBannerModel(this, maxAds, adUnit.getName()!!)

            // The custom adapter controller is told about the load, with the ad unit id and type
            // 2, before the model starts loading.
            ExternalCustomAdapterController.getInstance()!!.processLoadAdEvent(adUnit.getAdUnitId(), 2);
            // Stored again on every load; for a name already stored, this replaces the model with
            // the same instance.
            bannerAds.put(adUnit.getName()!!, bannerModel!!)
            return bannerModel.loadBannerAd(adUnit)
        } catch (ex: Exception) {
            Logger.e("MultiMediation:", "Exeption occurred", ex)
        }

        return false
    }


    fun showAd(adUnit: AdUnit): Boolean {
        try {
            Logger.d("MultiMediation:", "max: banner: showAd: " + adUnit.getName())
            var bannerModel = bannerAds.get(adUnit.getName())
            if(bannerModel == null)
                return  false

            // Returns false while the model's banner has not finished loading.
            if(bannerModel.isBannerLoaded) {
                // The network name is matched without regard to case and as a substring.
                if(adUnit.getLoadedNetwork().lowercase().contains("psmaxcustomadapter")) {
                    ExternalCustomAdapterController.getInstance()!!.sendBannerShowCall()
                }

                // The auto-refresh flag is passed into showBannerAd.
                val shouldSendRequest = decisionMaker.bannerAdModel!!.shouldAutoRefreshBanners()
                val showAdStatus = bannerModel.showBannerAd(shouldSendRequest)
                Logger.d("MultiMediation:", "banner: maxBannerController: showAdStatus: " + showAdStatus + ", " + adUnit.getName())
                return showAdStatus
            }
        } catch (ex: Exception) {
            Logger.e("MultiMediation:", "Exeption occurred", ex)
        }
        return false;
    }


    fun hideBannerAd(adUnitName: String): Boolean {
        try {
            var bannerModel = bannerAds.get(adUnitName)
            if(bannerModel == null)
                return  false

            // Returns true whenever a model exists, whatever state that banner is in.
            bannerModel.hideBannerAd();
            return true;
        } catch (ex: Exception) {
            Logger.e("MultiMediation:", "Exeption occurred", ex)
        }
        return false;
    }

    fun onAdLoaded(adUnitName: String, adData: AdData, revenue: Double): Unit {
        maxAds.onAdLoaded(adUnitName, adData, revenue);
        // For example, with auto-refresh on and this name equal to getAdUnitNameInView, the new
        // banner is shown without any outside showAd call; if no AdUnit matches the name, nothing
        // is shown.
        if(decisionMaker.bannerAdModel!!.shouldAutoRefreshBanners() && adUnitName == decisionMaker.getBannerController()!!.getAdUnitNameInView()) {
            val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName)
            if(adUnit != null)
                showAd(adUnit)
        }
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String): Unit {
        maxAds.onAdFailedToLoad(adUnitName, errorString);
        return;
    }

    fun onAdOpened(adUnitName: String, adData: AdData): Unit {
        maxAds.onAdOpened(adUnitName);
    }

    fun onAdClosed(adUnitName: String): Unit {
        maxAds.onAdClosed(adUnitName);
    }

    fun onAdClicked(adUnitName: String): Unit {
        maxAds.onAdClicked(adUnitName);
    }

    fun onAdImpression(adUnitName: String, adData: AdData, revenue: Double): Unit {
        maxAds.onAdImpression(adUnitName, adData, revenue);
        return;
    }

    fun onAdDisplayFailed(adUnitName: String, error: String): Unit {
        maxAds.onAdDisplayFailed(adUnitName, error);
        return;
    }

    
}
