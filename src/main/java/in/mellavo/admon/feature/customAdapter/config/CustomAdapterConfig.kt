/*
 * Builds the custom adapter settings from an optional JSON object. Its "app_id" section goes to
 * AppIdConfig, and its "external_flow_wc" section goes to ExternalFlowWCConfig together with the
 * three ad closure variants. Each section is read in its own try block, so a failure in one leaves
 * that result null without stopping the other.
 */
package `in`.mellavo.admon.feature.customAdapter.config

import `in`.mellavo.admon.AdmonMediation
import kotlinx.serialization.json.JsonObject

class CustomAdapterConfig(
    customAdapterJsonObject: JsonObject?,
    bannerAdClosureVariant: Int,
    interstitialAdClosureVariant: Int,
    videoAdClosureVariant: Int
) {
    private var _appIdConfig: AppIdConfig? = null
    val appIdConfig: AppIdConfig?
        get() = _appIdConfig

    private var _externalFlowWCConfig: ExternalFlowWCConfig? = null
    val externalFlowWCConfig: ExternalFlowWCConfig?
        get() = _externalFlowWCConfig

    private var _isCustomAdapterConfigLoaded = false
    val isCustomAdapterConfigLoaded: Boolean
        get() = _isCustomAdapterConfigLoaded

    init {
        // With a null object, both results stay null and the loaded flag stays false.
        if (customAdapterJsonObject != null) {
            try {
                // load app_id config
                val appIdConfigJson = customAdapterJsonObject[appId]
                if (appIdConfigJson != null) {
                    // The cast throws if the section is an array or a primitive; the catch below
                    // handles it and the result stays null.
                    _appIdConfig = AppIdConfig(appIdConfigJson as JsonObject)
                }
            } catch (e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(
                    Exception(
                        "mediation log: max: customAdapter: app_id config: error in reading the config: $e"
                    )
                )
            }

            try {
                // load external_flow_wc config
                val externalFlowWCConfigJson = customAdapterJsonObject[externalFlowWC]
                if (externalFlowWCConfigJson != null) {
                    _externalFlowWCConfig = ExternalFlowWCConfig(
                        externalFlowWCConfigJson as JsonObject,
                        bannerAdClosureVariant,
                        interstitialAdClosureVariant,
                        videoAdClosureVariant
                    )
                }
            } catch (e: Exception) {
                AdmonMediation.getInstance().admonConfig.logException(
                    Exception(
                        "mediation log: max: customAdapter: external_flow_wc config: error in reading the config: $e"
                    )
                )
            }
            // This is set whenever the object was non-null, even if both sections failed or were
            // missing, so it does not mean either result is available.
            _isCustomAdapterConfigLoaded = true
        }
    }

    private companion object {
        private const val appId = "app_id"

        const val externalFlowWC = "external_flow_wc"
    }
}
