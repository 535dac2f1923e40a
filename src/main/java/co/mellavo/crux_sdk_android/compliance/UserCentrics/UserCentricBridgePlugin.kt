/*
 * Wraps the Usercentrics SDK for CompliancePlugin. Both initialisers build options with consent
 * mediation on and set the Firebase template id. They then share initialiseUc, which calls
 * Usercentrics.initialize and isReady and reports (success, shouldCollectConsent) to its caller.
 * The banner methods first wait on isReady, then show a layer and pass a non-null answer to a
 * callback. That callback is typed KFunction<Unit> and cast to a plain function type when it is
 * invoked. The ucSettings and tcString getters query the SDK again on every access. Each public
 * entry point catches exceptions and logs them rather than throwing. When the SDK is not ready,
 * only initialisation reports back, with (false, false); the other methods only log.
 */
package co.mellavo.crux_sdk_android.compliance.UserCentrics

import android.app.Activity
import android.content.Context

import co.mellavo.crux_sdk_android.compliance.ComplianceConstants
import co.mellavo.crux_sdk_android.utils.UtilLogger

import com.usercentrics.sdk.Usercentrics
import com.usercentrics.sdk.UsercentricsBanner
import com.usercentrics.sdk.UsercentricsConsentUserResponse
import com.usercentrics.sdk.UsercentricsOptions
import com.usercentrics.sdk.UsercentricsServiceConsent
import com.usercentrics.sdk.mediation.data.UsercentricsMediation

import kotlin.reflect.KFunction

class UserCentricBridgePlugin {
    companion object {
        var Log: UtilLogger = UtilLogger()
    }

    // Entries collected before a failure are kept in the returned map
    val ucSettings: Map<String, String>
        get() {
            // A new map is built on every read. LinkedHashMap keeps the keys in the order set
            // below, so the serialised JSON follows that order. For example, a failure at version
            // leaves five keys.
            val map: MutableMap<String, String> = LinkedHashMap()
            try {
                val data = Usercentrics.getInstance().getCMPData()
                map["controllerId"] = Usercentrics.getInstance().getControllerId()
                map["settingsId"] = data.settings.settingsId
                map["userCountryCode"] = data.userLocation.countryCode
                map["userRegionCode"] = data.userLocation.regionCode
                map["variant"] = data.activeVariant.name
                map["version"] = data.settings.version
                return map
            } catch (exc: Exception) {
                Log.error(message = "Exception in getUcSettings : " + exc.message, throwable = exc)
                return map
            }
        }

    val tcString: String
        get() {
            // Starts empty and stays empty if getTCFData throws; otherwise it returns whatever the
            // callback has assigned by the time the getter returns.
            var tcString = ""
            try {
                Usercentrics.getInstance().getTCFData { tcf ->
                    tcString = tcf.tcString
                }
            } catch (exc: Exception) {
                Log.error(message = "Exception in getTcString : " + exc.message, throwable = exc)
            }
            return tcString
        }

    fun initialiseWithSettingId(context: Context,settingsId:String,onInitialised: (success: Boolean, callShowLayer: Boolean) -> Unit) {
        // settingsId is the first positional parameter here, whereas the ruleset path below passes
        // ruleSetId by name.
        val settings = UsercentricsOptions(
            settingsId,
            loggerLevel = ComplianceConstants.USERCENTRIC_LOG,
            consentMediation = true
        )
        // The template id is set before initialiseUc, so it is already in place when
        // Usercentrics.initialize runs.
        UsercentricsMediation.setFirebaseTemplateId(ComplianceConstants.MARKETING_DPS)
        this.initialiseUc(context, settings,onInitialised)
    }
    fun initialiseWithRuleSetId(context: Context,ruleSetId:String,onInitialised: (success: Boolean, callShowLayer: Boolean) -> Unit) {
        val settings = UsercentricsOptions(
            ruleSetId=ruleSetId,
            loggerLevel = ComplianceConstants.USERCENTRIC_LOG,
            consentMediation = true
        )
        UsercentricsMediation.setFirebaseTemplateId(ComplianceConstants.MARKETING_DPS)
        this.initialiseUc(context, settings,onInitialised)
    }

    private fun initialiseUc(context: Context,settings:UsercentricsOptions,onInitialised: (success: Boolean, callShowLayer: Boolean) -> Unit){
        try {
            Usercentrics.initialize(context, settings)
            // On success, status.shouldCollectConsent becomes callShowLayer, so true tells the
            // caller to show the banner; the failure callback reports (false, false).
            Usercentrics.isReady({ status ->
                onInitialised.invoke(true, status.shouldCollectConsent)
            }, {
                onInitialised.invoke(false, false)
            })
        } catch (exc: Exception) {
            Log.error(message = "Exception in initialiseUC : ${exc.message}", throwable = exc)
            // A synchronous exception gives the same (false, false) as the not-ready path, so the
            // caller sees only one shape of failure.
            onInitialised.invoke(false, false)
        }
    }


    /**
     * When the SDK is not ready, neither onUserResponse nor applyConsents is called; the failure
     * is only logged.
     */
    fun showCMPIfNeeded(activity: Activity,onUserResponse: KFunction<Unit>,applyConsents: (consents: List<UsercentricsServiceConsent>) -> Unit) {
        try {
            Usercentrics.isReady({ status ->
                Log.debug(message = "received UserCentrics.shouldCollectConsent : ${status.shouldCollectConsent}")
                if (status.shouldCollectConsent) {
                    // The activity serves as the Context for the banner.
                    this.collectConsent(activity, onUserResponse)
                }else{
                    // The consents come from the ready status, so they are whatever the SDK has
                    // already stored.
                    applyConsents.invoke(status.consents)
                    Log.debug(message = "received consents : ${status.consents}")
                }
            }, {
                Log.error(message = "Usercentrics is not ready : $it")
            })
        } catch (exc: Exception) {
            Log.error(message = "Exception in showCMPIfNeeded : ${exc.message}", throwable = exc)
        }
    }

    private fun collectConsent(context: Context,onUserResponse: KFunction<Unit>) {
        this.showFirstLayer(context,onUserResponse)
    }

    fun showFirstLayer(context: Context,onUserResponse: KFunction<Unit>) {
        try {
            Usercentrics.isReady({
                // The banner opens only once the SDK reports ready. A null response is dropped, so
                // onUserResponse is not called for it.
                UsercentricsBanner(context).showFirstLayer { response ->
                    if (response != null) {
                        // onUserResponse refers to a function taking the user's consent response
                        @Suppress("UNCHECKED_CAST")
                        (onUserResponse as (UsercentricsConsentUserResponse) -> Unit).invoke(response)
                    }
                }
            }, {
                Log.error(message = "Usercentrics is not ready : $it")
            })
        } catch (exc: Exception) {
            Log.error(message = "Exception in showFirstLayer : ${exc.message}", throwable = exc)
        }
    }

    /**
     * Works like showFirstLayer but opens the second layer, and also drops a null response.
     */
    fun showSecondLayer(context: Context,onUserResponse: KFunction<Unit>) {
        try {
            Usercentrics.isReady({
                UsercentricsBanner(context).showSecondLayer { response ->
                    if (response != null) {
                        // onUserResponse refers to a function taking the user's consent response
                        @Suppress("UNCHECKED_CAST")
                        (onUserResponse as (UsercentricsConsentUserResponse) -> Unit).invoke(response)
                    }
                }
            }, {
                Log.error(message = "Usercentrics is not ready : $it")
            })
        } catch (exc: Exception) {
            Log.error(message = "Exception in showSecondLayer : ${exc.message}", throwable = exc)
        }
    }

    fun setGetTCStringCallback(onTCStringResponse: KFunction<Unit>) {
        try {
            // Delivers the TC string once per call rather than registering for later updates; if
            // the call throws, it is logged and no callback is made.
            Usercentrics.getInstance().getTCFData { tcf ->
                // onTCStringResponse refers to a function taking the TC string
                @Suppress("UNCHECKED_CAST")
                (onTCStringResponse as (String) -> Unit).invoke(tcf.tcString)
            }
        } catch (exc: Exception) {
            Log.error(message = "Exception in setGetTCStringCallback : ${exc.message}", throwable = exc)
        }
    }
}
