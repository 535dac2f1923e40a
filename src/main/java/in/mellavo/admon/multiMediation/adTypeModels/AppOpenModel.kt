/*
 * Looks up app-open ad units by name or by unit ID; both lookups return null for any argument.
 */
package `in`.mellavo.admon.multiMediation.adTypeModels

import `in`.mellavo.admon.model.adUnitModel.AdUnitAo

class AppOpenModel {
    fun getAdUnitForName(name: String?): AdUnitAo? = null
    fun getAdUnitForAdUnitId(adUnitId: String?): AdUnitAo? = null
}
