/*
 * Keeps one AdmobRewardedModel per ad unit name, sends load and show calls to it, and passes each
 * event the model reports up to AdmobAds unchanged, except that the reward amount becomes a
 * Double. A unit's model is created on its first loadRewardedAd and reused on later loads of the
 * same name, so showAd finds nothing for a unit that was never loaded. Exceptions in load or show
 * are logged and turned into false.
 */
package `in`.mellavo.admon.adSources.admob.rewarded

import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.admob.AdmobAds
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.Logger

class AdmobRewardedController(private val admobAds: AdmobAds) {
    
    /**
     * Keyed by AdUnit.name, so units sharing a name share one model; nothing here ever removes an
     * entry.
     */
    private val rewardedAds = mutableMapOf<String, AdmobRewardedModel>()

    fun loadRewardedAd(adUnit: AdUnit): Boolean {
        Logger.d("MultiMediation:", "admob: rewarded: sending load call: ${adUnit.name}")
        try {
            // Reuses the existing model for this name or creates one, then stores it, so repeated
            // loads go through the same model and its callbacks.
            val rewardedModel = rewardedAds[adUnit.name] ?: AdmobRewardedModel(this, adUnit.name)
            rewardedAds[adUnit.name] = rewardedModel
            return rewardedModel.loadRewardedAd(adUnit)
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            return false
        }
    }

    fun showAd(adUnit: AdUnit): Boolean {
        Logger.d("MultiMediation:", "admob: rewardedController: showAd: ${adUnit.name}")
        try {
            // No model means this unit was never loaded, so show returns false without creating
            // one.
            val rewardedModel = rewardedAds[adUnit.name] ?: return false
            // A model that exists but has no loaded ad falls through to the final return false.
            if (rewardedModel.isRewardedAdLoaded()) {
                Logger.d("MultiMediation:", "admob: rewardedController: sending show call to rewardedModel")
                val ret = rewardedModel.showRewardedAd()
                Logger.d("MultiMediation:", "admob: rewardedController: showAd: $ret, ${adUnit.name}")
                return ret
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }

    fun onAdLoaded(adUnitName: String, adData: AdData) {
        Logger.d("MultiMediation:", "admobRewardedController: rewarded: onAdLoaded")
        admobAds.onAdLoaded(adUnitName, adData)
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        admobAds.onAdFailedToLoad(adUnitName, errorString)
    }

    fun onAdOpened(adUnitName: String, adData: AdData) {
        admobAds.onAdOpened(adUnitName, adData)
    }

    fun onAdClosed(adUnitName: String) {
        admobAds.onAdClosed(adUnitName)
    }

    fun onAdClicked(adUnitName: String) {
        admobAds.onAdClicked(adUnitName)
    }

    fun onAdImpression(adUnitName: String, adData: AdData) {
        admobAds.onAdImpression(adUnitName, adData)
    }

    fun onAdDisplayFailed(adUnitName: String, errorString: String) {
        admobAds.onAdDisplayFailed(adUnitName, errorString)
    }

    fun onUserEarnedReward(adUnitName: String, rewardAmount: Int, rewardType: String) {
        // The model reports the amount as an Int; it is widened here, so a reward of 10 reaches
        // AdmobAds as 10.0.
        admobAds.onUserEarnedReward(adUnitName, rewardAmount.toDouble(), rewardType)
    }

    fun onRevenuePaid(adUnitName: String, revenue: Double, adData: AdData) {
        admobAds.onRevenuePaid(adUnitName, revenue, adData)
    }
}
