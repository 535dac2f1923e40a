/*
 * Reports mediation setup events: whether each ad type is integrated, which ad units were computed
 * for each placement, and initialization per ad type. The first three methods log and call
 * trackHealth, while initialization goes through trackAd instead. Both checkAdUnitsComputed
 * overloads send the event name "mediation_adunits", one for a single id and one for a list.
 */
package `in`.mellavo.admon.health

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger

object MediationHealth {

    fun checkIntegration(adType: String, integrationStatus: Boolean) {
        Logger.d("Health: Mediation:", "Integration: $adType integrationStatus - $integrationStatus")
        AdmonMediation.instance.mediation.trackHealth(
            "mediation_integration",
            adType,
            "$integrationStatus",
            "",
            ""
        )
    }

    fun checkAdUnitsComputed(placementName: String, adUnitId: String) {
        Logger.d("Health: Mediation:", "AdUnitsComputed: $placementName adUnit - $adUnitId")
        AdmonMediation.instance.mediation.trackHealth(
            "mediation_adunits",
            placementName,
            adUnitId,
            "",
            ""
        )
    }

    /**
     * Each id is followed by "@", so ["a", "b"] becomes "a@b@" with a trailing separator, and an
     * empty list sends an empty string.
     */
    fun checkAdUnitsComputed(placementName: String, adUnitIds: List<String>) {
        Logger.d("Health: Mediation:", "AdUnitsComputed: $placementName adUnit - $adUnitIds")
        val adUnits: StringBuilder = StringBuilder()
        for (adUnit in adUnitIds) {
            adUnits.append(adUnit).append("@")
        }

        AdmonMediation.instance.mediation.trackHealth(
            "mediation_adunits",
            placementName,
            adUnits.toString(),
            "",
            ""
        )
    }

    /**
     * Sent through trackAd with "health" as its first argument instead of trackHealth, and with
     * one more empty slot than the other calls here.
     */
    fun checkInitialization(adType: String) {
        Logger.d("Health: Mediation:", "Initialization: $adType")
        AdmonMediation.instance.mediation.trackAd(
            "health",
            "mediation_init",
            adType,
            "",
            "",
            ""
        )
    }
}
