package `in`.mellavo.admon.adSources.max.rewarded

import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.max.MaxAds
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.Logger

/**
 * Keeps one MaxRewardedModel per ad unit name. A model is reused across loads and stays in the map
 * after its ad is destroyed.
 */
class MaxRewardedController(private val maxAds: MaxAds) {
    private val rewardedAds: MutableMap<String, MaxRewardedModel> = LinkedHashMap<String, MaxRewardedModel>()
    fun loadRewardedAd(adUnit: AdUnit): Boolean {
        try {
            Logger.d("MultiMediation:", "max: rewarded: sending load call: " + adUnit.name)
            // A repeat load for the same name reuses the existing model, whose own load destroys
            // its previous ad first.
            var maxRewardedModel = rewardedAds[adUnit.name]
            if (maxRewardedModel == null) maxRewardedModel = MaxRewardedModel(this, maxAds, adUnit.name)
            rewardedAds[adUnit.name] = maxRewardedModel
            //Custom adapter load Ad callback
            ExternalCustomAdapterController.instance.processLoadAdEvent(adUnit.adUnitId, 3)

            // True only means the model queued the load; the result arrives later through the
            // listener callbacks. Any exception here yields false.
            return maxRewardedModel.loadRewardedAd(adUnit)
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }

    fun showAd(adUnit: AdUnit): Boolean {
        try {
            Logger.d("MultiMediation:", "max: rewarded: showAd: " + adUnit.name)
            // No model means this name was never loaded, so there is nothing to show.
            val maxRewardedModel = rewardedAds[adUnit.name] ?: return false
            // An ad that is not ready returns false without asking the model to show.
            if (maxRewardedModel.isRewardedAdLoaded) {
                Logger.d("MultiMediation:", "admob: rewardedController: sending show call to rewardedModel")
                val isAdShowing = maxRewardedModel.showRewardedAd()
                Logger.d("MultiMediation:", "admob: rewardedController: showAd: " + isAdShowing + ", " + adUnit.name)
                return isAdShowing
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }

    fun onAdLoaded(adUnitName: String, adData: AdData, revenue: Double) {
        Logger.d("MultiMediation:", "maxRewardedController: rewarded: onAdLoaded")
        //send rewarded load event to our listener
        maxAds.onAdLoaded(adUnitName, adData, revenue)
    }

    /**
     * Load failure, close and display failure all destroy the ad before notifying MaxAds, so a
     * later load for this name starts from no ad.
     */
    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        // Free up resources
        destroyRewardedAd(adUnitName)
        //send rewarded loadFailed event to our listener
        maxAds.onAdFailedToLoad(adUnitName, errorString)
    }

    fun onAdClosed(adUnitName: String) {
        // Free up resources
        destroyRewardedAd(adUnitName)
        //send rewarded adClosed event to our listener
        maxAds.onAdClosed(adUnitName)
    }

    fun onAdClicked(adUnitName: String) {
        //send rewarded adClicked event to our listener
        maxAds.onAdClicked(adUnitName)
    }

    fun onAdImpression(adUnitName: String, adData: AdData, revenue: Double) {
        // Send adImpression event to our listener
        maxAds.onAdImpression(adUnitName, adData, revenue)
    }

    fun onAdDisplayFailed(adUnitName: String, errorString: String) {
        // Free up resources
        destroyRewardedAd(adUnitName)
        // Send adDisplayFailed event to our listener
        maxAds.onAdDisplayFailed(adUnitName, errorString)
    }

    fun onUserEarnedReward(adUnitName: String) {
        //send rewarded userReward earn event to our listener
        maxAds.onUserEarnedReward(adUnitName)
    }

    /**
     * Only the model's ad is destroyed; the model stays in the map. With no model for the name
     * this only logs.
     */
    private fun destroyRewardedAd(adUnitName: String) {
        try {
            //Destroy the ad held by the model in the rewardedAds map
            val rewardedModel = rewardedAds[adUnitName]
            rewardedModel?.destroyRewardedAd()
            Logger.d("MultiMediation:", "max: rewardedController: destroyed rewarded ad: $adUnitName")
        } catch (e: java.lang.Exception) {
            Logger.e("MultiMediation:", "interstitial: max", e)
        }
    }
}
