/*
 * Keeps one AppLovin MAX interstitial object per ad unit id and passes create, bid setup, load,
 * show, readiness and destroy requests to it. When no object exists for the id, these calls log an
 * error and return false. Three maps hold the state: ad unit id to placement name, ad unit id to
 * ad object, and placement name to ad unit model; a lookup from id to model goes through the first
 * map and then the third. createAdObj must run for an id before setDynamicBids, load, isReady or
 * show, and destroy removes the object so that a later createAdObj builds a new one. Every
 * listener slot on each object points at AndroidMaxController, so that object receives the SDK
 * callbacks.
 */
package `in`.mellavo.admon.mediation.max.model

import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinSdk
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.mediation.max.AndroidMaxController
import `in`.mellavo.admon.mediation.max.network.AndroidMaxAmazon
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import java.util.Collections

object AndroidMaxInterstitials {
    /**
     * Filled only through updateAdUnitIdToNameMap; getAdUnitForAdUnitId needs an entry here before
     * it looks in nameToAdUnitMap.
     */
    private val adUnitIdToNameMap = HashMap<String, String>()
    /**
     * A key here means the id has a live object; destroy removes the key, and the count and
     * placement queries below read it that way.
     */
    private val adUnitIdToAdObjMap = HashMap<String, MaxInterstitialAd>()
    /**
     * Public; in this object it is written only on the Amazon load path or through
     * updateNameToAdUnitMap, and the placement queries below iterate over it.
     */
    val nameToAdUnitMap = HashMap<String, AdUnitIt>()

    fun createAdObj(adUnit: AdUnitIt) {
        // Creation happens once per ad unit id: an existing object is kept, so its listeners and
        // extra parameters are not reset.
        if (null != getAdObjForAdUnitId(adUnit.adUnitId)) return
        val interstitialAd = MaxInterstitialAd(
            adUnit.adUnitId,
            AdmonMediationSettings.instance.activity!!
        )
        interstitialAd.revenueListener = AndroidMaxController
        interstitialAd.setListener(AndroidMaxController)
        interstitialAd.adReviewListener = AndroidMaxController
        interstitialAd.setRequestListener(AndroidMaxController)
        updateAdUnitIdToAdObjMap(
            adUnit.adUnitId,
            interstitialAd
        )
    }

    fun setDynamicBids(adUnit: AdUnitIt, cpmCeil: String?, cpmFloor: String?, disablePrecache : Boolean): Boolean {
        val maxAdObj = getAdObjForAdUnitId(adUnit.adUnitId)
        if (null == maxAdObj) {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitials: adObj not present for interstitial in set dynamic bids " + adUnit.name
            )
            return false
        }
        // An empty string is replaced with a default, so a ceiling of "" becomes "1000.0" and a
        // floor of "" becomes "0.0"; a null is kept and left to isValidString.
        var bidAmountCeil = cpmCeil
        var bidAmountFloor = cpmFloor

        val defaultCeil = "1000.0"
        val defaultFloor = "0.0"

        if(bidAmountCeil == ""){
            bidAmountCeil = defaultCeil
        }

        if(bidAmountFloor == ""){
            bidAmountFloor = defaultFloor
        }

        // Each bound is set on the ad object only when it passes isValidString, so a rejected
        // value leaves any parameter set earlier on the object in place.
        if (MediationUtil.isValidString(bidAmountCeil)) { maxAdObj.setExtraParameter("mCv4b", bidAmountCeil) }
        if (MediationUtil.isValidString(bidAmountFloor)) { maxAdObj.setExtraParameter("jC7Fp", bidAmountFloor) }


        // This is written to the SDK-wide settings for the activity, keyed by the ad unit id, not
        // to the ad object; nothing here clears it when disablePrecache is false.
        if (disablePrecache == true) {
            AppLovinSdk.getInstance(AdmonMediationSettings.instance.activity!!).getSettings()
                .setExtraParameter("disable_b2b_ad_unit_ids", adUnit.adUnitId);
        }

        updateAdUnitIdToAdObjMap(adUnit.adUnitId, maxAdObj)
        return true;
    }

    fun load(adUnit: AdUnitIt, isAmazonEnabled : Boolean): Boolean {
        val maxAdObj = getAdObjForAdUnitId(adUnit.adUnitId)
        if (null == maxAdObj) {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitials: adObj not present for interstitial in load " + adUnit.name
            )
            return false
        }

        // Only the placement named INTERSTITIAL with Amazon enabled goes through AndroidMaxAmazon,
        // which receives the ad object; that branch makes no loadAd call here and also records the
        // unit in nameToAdUnitMap, while every other unit calls loadAd directly.
        if(isAmazonEnabled && adUnit.name == "INTERSTITIAL"){
            AndroidMaxAmazon.getAmazonInterstitialBids(maxAdObj, adUnit)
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

    fun destroy(adUnit: AdUnitIt) {
        val maxAdObj = getAdObjForAdUnitId(adUnit.adUnitId)
        if (null == maxAdObj) {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitials: adObj not present for interstitial in reloadInterstitial"
            )
            return
        }

        Logger.d("Mediation: Max:", "MaxInterstitials: destroying adObj - " + maxAdObj.adUnitId)
        maxAdObj.destroy()
        // Dropping the entry lets a later createAdObj build a fresh object for the same id, and
        // stops isReady and show from reaching the destroyed one.
        updateAdUnitIdToAdObjMap(adUnit.adUnitId, null);
    }

    fun isReady(adUnit: AdUnitIt): Boolean {
        val maxAdObj = getAdObjForAdUnitId(adUnit.adUnitId)
        if (null  == maxAdObj) {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitials: adObj not present for interstitial in isAvailable"
            )
            return false
        }
        return maxAdObj.isReady()
    }

    fun show(adUnit: AdUnitIt): Boolean {
        val maxAdObj = getAdObjForAdUnitId(adUnit.adUnitId)
        if (null == maxAdObj) {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitials: adObj not present for interstitial in load"
            )
            return false
        }
        // The placement name is passed to showAd as its placement label, and the current activity
        // must be non-null.
        maxAdObj.showAd(adUnit.name, AdmonMediationSettings.instance.activity!!)
        return true
    }

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        // Two lookups: id to placement name, then name to model; a miss in either map gives null.
        val placementName = getNameForAdUnitId(adUnitId) ?: return null
        return getAdUnitForName(placementName)
    }

    fun getAdUnitForName(placementName: String): AdUnitIt? {
        if (!nameToAdUnitMap.containsKey(placementName)) return null
        return nameToAdUnitMap[placementName]
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        if (!adUnitIdToNameMap.containsKey(adUnitId)) {
            return null
        }
        return adUnitIdToNameMap[adUnitId]
    }

    private fun getAdObjForAdUnitId(adUnitId: String): MaxInterstitialAd? {
        if (!adUnitIdToAdObjMap.containsKey(adUnitId)) {
            return null
        }
        return adUnitIdToAdObjMap[adUnitId]
    }

    fun getAdUnitWithNullAdObj(): AdUnitIt? {
        var adUnitId: String? = ""
        val keys = nameToAdUnitMap.keys.toMutableList()
        // The ascending sort makes the choice deterministic: with names A, B and C where only B
        // lacks an object, B's id is chosen; RV_BACKFILL is never chosen.
        Collections.sort(keys)
        for (placementKey in keys) {
            val adUnit = getAdUnitForName(placementKey)
            if (adUnit != null) {
                if (adUnit.name == "RV_BACKFILL") continue
                val maxAdObj = getAdObjForAdUnitId(adUnit.adUnitId)
                if (null == maxAdObj) {
                    adUnitId = adUnit.adUnitId
                    break
                }
            }
        }
        // The chosen id is resolved back through the id-to-name map, so a unit whose id was never
        // registered there yields null; with no match, the initial value is what gets looked up.
        return getAdUnitForAdUnitId(adUnitId!!) as AdUnitIt?
    }

    fun getAdUnitWithLastInitializedAdObj(): AdUnitIt? {
        var adUnitId: String? = ""
        val keys = nameToAdUnitMap.keys.toMutableList()
        // The descending order picks the highest-sorting name that still has an object; for
        // example, if A, B and C all have objects, C is chosen.
        Collections.sort(keys, Collections.reverseOrder())
        for (placementKey in keys) {
            val adUnit = getAdUnitForName(placementKey)
            if (adUnit != null) {
                if (adUnit.name == "RV_BACKFILL") continue
                val maxAdObj = getAdObjForAdUnitId(adUnit.adUnitId)
                if (null != maxAdObj) {
                    adUnitId = adUnit.adUnitId
                    break
                }
            }
        }
        return getAdUnitForAdUnitId(adUnitId!!) as AdUnitIt?
    }

    fun getNumberOfAdUnitsInitialised(): Int {
        var adUnitCount: Int = 0

        // Counts units in nameToAdUnitMap whose id has an ad object, skipping RV_BACKFILL, so
        // objects whose unit is missing from the name map are not counted.
        for (entry in nameToAdUnitMap.entries) {
            val value = entry.value
            if (null == value) continue
            if (value!!.name == "RV_BACKFILL") continue
            val maxAdObj = getAdObjForAdUnitId(value!!.adUnitId)
            if (null != maxAdObj) adUnitCount += 1
        }
        return adUnitCount
    }

    fun getInitializedPlacementNames(): List<String> {
        var placementNames: MutableList<String> = mutableListOf()
        // Uses the same filter as the count, so the list size matches
        // getNumberOfAdUnitsInitialised; the order follows HashMap iteration and is not fixed.
        for (entry in nameToAdUnitMap.entries) {
            val key = entry.key
            val value = entry.value
            if (null == value) continue
            if (value!!.name == "RV_BACKFILL") continue
            val maxAdObj = getAdObjForAdUnitId(value!!.adUnitId)
            if (null != maxAdObj) placementNames.add(key)
        }
        return placementNames
    }

    fun updateAdUnitIdToNameMap(adUnitId: String, adUnitName: String) {
        // The write is read back and checked, and an error is logged if the stored value fails
        // isValidString or differs from the argument.
        adUnitIdToNameMap[adUnitId] = adUnitName
        val mapValue = adUnitIdToNameMap[adUnitId]
        if (MediationUtil.isValidString(mapValue)) {
            if (mapValue == adUnitName) return
        }
        Logger.e(
            "Mediation: Max:",
            "MaxInterstitials: Interstitial updateAdUnitIdToNameMap could not write to map"
        )
    }

    private fun updateAdUnitIdToAdObjMap(adUnitId: String, maxAdObj: MaxInterstitialAd?) {
        // Passing null is how destroy deletes an entry, and no error is logged for it.
        if (null == maxAdObj) {
            adUnitIdToAdObjMap.remove(adUnitId)
            return
        }

        adUnitIdToAdObjMap[adUnitId] = maxAdObj
        val mapValue = adUnitIdToAdObjMap[adUnitId]
        // The identity comparison checks that the map returns the exact object just stored.
        if (null != mapValue && mapValue === maxAdObj) return
        Logger.e(
            "Mediation: Max:",
            "MaxInterstitials: Interstitial updateAdUnitIdToAdObjMap could not write to map"
        )
    }

    fun updateNameToAdUnitMap(adUnitName: String, adUnit: AdUnitIt?) {
        // A null unit removes the name's entry instead of storing null.
        if (adUnit != null) nameToAdUnitMap[adUnitName] = adUnit else nameToAdUnitMap.remove(adUnitName)
        val mapValue = nameToAdUnitMap[adUnitName]
        if (null != mapValue && mapValue === adUnit) return
        Logger.e(
            "Mediation: Max:",
            "MaxInterstitials: Interstitial updateNameToAdUnitMap could not write to map"
        )
    }
}
