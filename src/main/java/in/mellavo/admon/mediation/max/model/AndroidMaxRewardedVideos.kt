/*
 * Keeps one AppLovin MAX rewarded ad object per ad unit id, created with every listener slot bound
 * to AndroidMaxController, then loaded, checked, shown or destroyed by id. The same three maps
 * link ad unit id, placement name and the AdUnitRv model. Calls on an id with no object log an
 * error and return false or do nothing. createAdObj must come before the other calls for an id,
 * and destroy clears the entry so that a new object can be created.
 */
package `in`.mellavo.admon.mediation.max.model

import com.applovin.mediation.ads.MaxRewardedAd
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.mediation.max.AndroidMaxController
import `in`.mellavo.admon.mediation.max.network.AndroidMaxAmazon
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

object AndroidMaxRewardedVideos {
    private val adUnitIdToNameMap = HashMap<String, String>()
    /**
     * Public; written on the Amazon load path or through updateNameToAdUnitMap, and
     * getAdUnitForAdUnitId reaches it only after the id has a name in adUnitIdToNameMap.
     */
    val nameToAdUnitMap = HashMap<String, AdUnitRv>()
    private val adUnitIdToAdObjMap = HashMap<String, MaxRewardedAd>()

    fun createAdObj(adUnit: AdUnitRv) {
        // An id that already has an object is skipped, so listeners are attached once per stored
        // object.
        if (null != getAdObjForAdUnitId(adUnit.adUnitId)) return
        // The object comes from the SDK's getInstance factory, not a constructor; the activity
        // must be non-null here or the assertion throws.
        val rewardedAd = MaxRewardedAd.getInstance(
            adUnit.adUnitId,
            AdmonMediationSettings.instance.activity!!
        )
        rewardedAd.revenueListener = AndroidMaxController
        rewardedAd.setListener(AndroidMaxController)
        rewardedAd.adReviewListener = AndroidMaxController
        rewardedAd.setRequestListener(AndroidMaxController)
        updateAdUnitIdToAdObjMap(
            adUnit.adUnitId,
            rewardedAd
        )
    }

    fun load(adUnit: AdUnitRv, isAmazonEnabled : Boolean): Boolean {
        val maxAdObj = getAdObjForAdUnitId(adUnit.adUnitId)
        if (null == maxAdObj) {
            Logger.e(
                "Mediation: Max:",
                "MaxRewardedVideos: adObj not present for rewarded video in load " + adUnit.name
            )
            return false
        }

        // Only VIDEO_1 with Amazon enabled hands the ad object to AndroidMaxAmazon and records the
        // unit in nameToAdUnitMap; that branch makes no loadAd call here, while all other units
        // call loadAd directly.
        if(isAmazonEnabled && adUnit.name == "VIDEO_1"){
            AndroidMaxAmazon.getAmazonRewardedVideoBids(maxAdObj, adUnit)
            updateNameToAdUnitMap(
                adUnit.name,
                adUnit
            )
        }
        else{
            maxAdObj.loadAd()
        }
        return true;
    }

    fun destroy(adUnit: AdUnitRv) {
        val maxAdObj = getAdObjForAdUnitId(adUnit.adUnitId)
        if (null == maxAdObj) {
            Logger.e(
                "Mediation: Max:",
                "MaxRewardedVideos: adObj not present for rewarded video in reloadRewardedVideo"
            )
            return
        }

        Logger.d("Mediation: Max:", "MaxRewardedVideos: destroying adObj - " + maxAdObj.adUnitId)
        maxAdObj.destroy()
        // Removing the entry makes isReady and show return false for this id until createAdObj
        // runs again.
        updateAdUnitIdToAdObjMap(adUnit.adUnitId, null);
    }

    fun isReady(adUnit: AdUnitRv): Boolean {
        val maxAdObj = getAdObjForAdUnitId(adUnit.adUnitId)
        if (null  == maxAdObj) {
            Logger.e(
                "Mediation: Max:",
                "MaxRewardedVideos: adObj not present for rewarded video in isAvailable"
            )
            return false;
        }
        return maxAdObj.isReady()
    }

    fun show(adUnit: AdUnitRv): Boolean {
        val maxAdObj = getAdObjForAdUnitId(adUnit.adUnitId)
        if (null == maxAdObj) {
            Logger.e(
                "Mediation: Max:",
                "MaxRewardedVideos: adObj not present for rewarded video in load"
            )
            return false
        }
        // Shows the ad on the current activity, with the placement name as its label.
        maxAdObj.showAd(adUnit.name, AdmonMediationSettings.instance.activity!!)
        return true
    }

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        // Goes from id to name, then from name to AdUnitRv; null when either lookup misses.
        val placementName = getNameForAdUnitId(adUnitId) ?: return null
        return getAdUnitForName(placementName)
    }

    fun getAdUnitForName(placementName: String): AdUnitRv? {
        if (!nameToAdUnitMap.containsKey(placementName)) return null
        return nameToAdUnitMap[placementName]
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        if (!adUnitIdToNameMap.containsKey(adUnitId)) {
            return null
        }
        return adUnitIdToNameMap[adUnitId]
    }

    private fun getAdObjForAdUnitId(adUnitId: String): MaxRewardedAd? {
        if (!adUnitIdToAdObjMap.containsKey(adUnitId)) {
            return null
        }
        return adUnitIdToAdObjMap[adUnitId]
    }

    fun updateAdUnitIdToNameMap(adUnitId: String, adUnitName: String) {
        // Written, then read back; an error is logged if the stored name fails isValidString or
        // differs from the argument.
        adUnitIdToNameMap[adUnitId] = adUnitName
        val mapValue = adUnitIdToNameMap[adUnitId]
        if (MediationUtil.isValidString(mapValue)) {
            if (mapValue == adUnitName) return
        }
        Logger.e(
            "Mediation: Max:",
            "MaxRewardedVideos: Video updateAdUnitIdToNameMap could not write to map"
        )
    }

    private fun updateAdUnitIdToAdObjMap(adUnitId: String, maxAdObj: MaxRewardedAd?) {
        // Null deletes the entry without logging, which is how destroy unregisters an object.
        if (null == maxAdObj) {
            adUnitIdToAdObjMap.remove(adUnitId)
            return
        }

        adUnitIdToAdObjMap[adUnitId] = maxAdObj
        val mapValue = adUnitIdToAdObjMap[adUnitId]
        // Reference equality confirms that the stored object is the one just passed.
        if (null != mapValue && mapValue === maxAdObj) return
        Logger.e(
            "Mediation: Max:",
            "MaxRewardedVideos: Video updateAdUnitIdToAdObjMap could not write to map"
        )
    }

    fun updateNameToAdUnitMap(adUnitName: String, adUnit: AdUnitRv?) {
        // A null unit removes the name instead of storing a null value.
        if (adUnit != null) nameToAdUnitMap[adUnitName] = adUnit else nameToAdUnitMap.remove(adUnitName)
        val mapValue = nameToAdUnitMap[adUnitName]
        if (null != mapValue && mapValue === adUnit) return
        Logger.e(
            "Mediation: Max:",
            "MaxRewardedVideos: Video updateNameToAdUnitMap could not write to map"
        )
    }
}
