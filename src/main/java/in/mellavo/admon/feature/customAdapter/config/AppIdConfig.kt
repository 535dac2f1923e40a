/*
 * Reads a flat JSON object that maps network names to ID strings into nine nullable properties,
 * one for each network key in the companion object. Parsing happens once, in the constructor. The
 * properties have private setters, so their values are fixed after construction. A key missing
 * from the JSON leaves its property null, and an unrecognised key is only logged. Any exception in
 * the loop goes to the mediation config's exception logger instead of escaping the constructor.
 */
package `in`.mellavo.admon.feature.customAdapter.config

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class AppIdConfig(jsonObject: JsonObject) {

    var inMobiAppId: String? = null
        private set
    var ironSourceAppId: String? = null
        private set
    var vungleAppId: String? = null
        private set
    var gamAppId: String? = null
        private set
    var fyberAppId: String? = null
        private set
    var unityAppId: String? = null
        private set
    var verveAppId: String? = null
        private set
    var bidMachineSourceId: String? = null
        private set
    var chartboostAppId: String? = null
        private set

    init {
        try {
            for (networkEntry in jsonObject) {
                val networkName = networkEntry.key
                val adNetworkId: String =
                    networkEntry.value.jsonPrimitive.content
                when (networkName) {
                    inmobi -> inMobiAppId = adNetworkId
                    ironsource -> ironSourceAppId = adNetworkId
                    vungle -> vungleAppId = adNetworkId
                    gam -> gamAppId = adNetworkId
                    fyber -> fyberAppId = adNetworkId
                    unity -> unityAppId = adNetworkId
                    verve -> verveAppId = adNetworkId
                    bidmachine -> bidMachineSourceId = adNetworkId
                    chartboost -> chartboostAppId = adNetworkId
                    else -> {
                        Logger.d(
                            "Debug:",
                            "mediation log: max: customAdapter: app_id config: no matching network name found for: $networkName"
                        )
                    }
                }

                // This runs for every entry after the match, including entries whose names matched
                // no network.
                Logger.d(
                    "Debug:",
                    "mediation log: max: customAdapter: app_id config: data read for: $networkName is $adNetworkId"
                )
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(
                Exception(
                "mediation log: max: customAdapter: app_id config: error in parsing the config: $e"
            ))
        }
    }

    private companion object {
        const val inmobi = "inmobi"
        const val ironsource = "ironsource"
        const val vungle = "vungle"
        const val gam = "gam"
        const val fyber = "fyber"
        const val unity = "unity"
        const val verve = "verve"
        const val bidmachine = "bidmachine"
        const val chartboost = "chartboost"
    }
}
