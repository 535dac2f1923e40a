/*
 * Keeps one MaxAppOpenAd per ad unit ID, plus maps that tie IDs to names and names to AdUnitAo
 * models, all in shared singleton state. createAdObj must run for an ID before load, isReady or
 * show work. Each of those looks up the object, and when none exists it logs an error and returns
 * false. Finding an AdUnit by ID goes through the name: ID to name, then name to model. The update
 * helpers write a map entry and then read it back, logging an error when the stored value does not
 * match.
 */
package `in`.mellavo.admon.mediation.max.model

import com.applovin.mediation.ads.MaxAppOpenAd

import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.mediation.max.AndroidMaxController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitAo
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

object AndroidMaxAppOpen {
    /**
     * Filled only through updateAdUnitIdToNameMap; it is the first hop of getAdUnitForAdUnitId.
     */
    private val adUnitIdToNameMap: HashMap<String, String> = HashMap()
    val nameToAdUnitMap: HashMap<String, AdUnitAo> = HashMap()
    /**
     * Created by createAdObj and reused for every later load and show of that ID.
     */
    private val adUnitIdToAdObjMap: HashMap<String, MaxAppOpenAd> = HashMap()

    fun createAdObj(adUnit: AdUnitAo) {
        // An existing object for this ID ends the call, so repeated calls keep the first object
        // and its listeners.
        var maxAdObj = getAdObjForAdUnitId(adUnit.adUnitId)
        if (maxAdObj != null) {
            return
        }
        maxAdObj = MaxAppOpenAd(
            adUnit.adUnitId,
            AdmonMediationSettings.instance.activity!!
        )
        // AndroidMaxController receives the revenue, lifecycle, review and request callbacks for
        // every app open object created here.
        maxAdObj.setRevenueListener(AndroidMaxController)
        maxAdObj.setListener(AndroidMaxController)
        maxAdObj.setAdReviewListener(AndroidMaxController)
        maxAdObj.setRequestListener(AndroidMaxController)
        updateAdUnitIdToAdObjMap(adUnit.adUnitId, maxAdObj)
    }

    fun load(adUnit: AdUnitAo): Boolean {
        val maxAdObj = getAdObjForAdUnitId(adUnit.adUnitId)
        if (maxAdObj == null) {
            Logger.e("Mediation: Max:", "MaxAppOpen: adObj not present for app open in load " + adUnit.name)
            return false
        }
        // The load outcome arrives later through the listener; true only means a request was
        // issued.
        maxAdObj.loadAd()
        return true
    }

    fun isReady(adUnit: AdUnitAo): Boolean {
        val maxAdObj = getAdObjForAdUnitId(adUnit.adUnitId)
        if (maxAdObj == null) {
            Logger.e("Mediation: Max:", "MaxAppOpen: adObj not present for app open in isAvailable")
            return false
        }
        return maxAdObj.isReady
    }

    fun show(adUnit: AdUnitAo): Boolean {
        val maxAdObj = getAdObjForAdUnitId(adUnit.adUnitId)
        if (maxAdObj == null) {
            Logger.e("Mediation: Max:", "MaxAppOpen: adObj not present for app open in load")
            return false
        }
        // The unit's name is passed as the placement for this show.
        maxAdObj.showAd(adUnit.name)
        return true
    }

    // app open related map handling - util
    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        // Returns null if either hop is missing; for example, an ID with a name but no AdUnitAo
        // registered under that name yields null.
        val name = getNameForAdUnitId(adUnitId) ?: return null
        return getAdUnitForName(name)
    }

    fun getAdUnitForName(name: String): AdUnitAo? {
        return if (!nameToAdUnitMap.containsKey(name)) {
            null
        } else {
            nameToAdUnitMap[name]
        }
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return if (!adUnitIdToNameMap.containsKey(adUnitId)) {
            null
        } else adUnitIdToNameMap[adUnitId]
    }

    private fun getAdObjForAdUnitId(adUnitId: String): MaxAppOpenAd? {
        return if (!adUnitIdToAdObjMap.containsKey(adUnitId)) {
            null
        } else adUnitIdToAdObjMap[adUnitId]
    }

    fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        adUnitIdToNameMap[adUnitId] = name
        // The read-back logs an error only when the stored name fails MediationUtil.isValidString
        // or differs from the name just written.
        val storedName = adUnitIdToNameMap[adUnitId]
        if (!(MediationUtil.isValidString(storedName) && storedName == name)) {
            Logger.e("Mediation: Max:", "MaxAppOpen: AppOpen updateAdUnitIdToNameMap could not write to map")
        }
    }

    private fun updateAdUnitIdToAdObjMap(adUnitId: String, maxAdObj: MaxAppOpenAd?) {
        // A null object removes the ID's entry instead of storing null.
        if (maxAdObj == null) {
            adUnitIdToAdObjMap.remove(adUnitId)
            return
        }
        adUnitIdToAdObjMap[adUnitId] = maxAdObj
        // Compared by identity, so the entry must be this exact object.
        if (adUnitIdToAdObjMap[adUnitId] !== maxAdObj) {
            Logger.e("Mediation: Max:", "MaxAppOpen: AppOpen updateAdUnitIdToAdObjMap could not write to map")
        }
    }

    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitAo?) {
        // A null adUnit removes the entry for the name; otherwise the entry is overwritten.
        if (adUnit != null) nameToAdUnitMap[name] = adUnit else nameToAdUnitMap.remove(name)
        val storedAdUnit = nameToAdUnitMap[name]
        if (storedAdUnit == null || storedAdUnit !== adUnit) {
            Logger.e("Mediation: Max:", "MaxAppOpen: AppOpen updateNameToAdUnitMap could not write to map")
        }
    }
}
