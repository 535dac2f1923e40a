/*
 * Connects the game's compliance calls to the Usercentrics consent SDK through a
 * UserCentricBridgePlugin. init stores the ids and loads ComplianceConstants, initialiseCallbacks
 * sets the shared callbacks, initialiseCMP starts the SDK, and the show methods open the consent
 * banners. Each SDK result reaches one of the private handlers. The handler packs the result with
 * the bridge's current tcString and ucSettings into a model, turns that into a JSONObject, wraps
 * it in a CruxNativeResponse and passes it to the matching callback. init must run before
 * initialiseCMP, or both ids are empty and nothing starts.
 */
package co.mellavo.crux_sdk_android.compliance

import android.app.Activity
import android.content.Context

import co.mellavo.crux_sdk_android.compliance.UserCentrics.UserCentricBridgePlugin
import co.mellavo.crux_sdk_android.compliance.models.ApplyConsentsResponse
import co.mellavo.crux_sdk_android.compliance.models.GetTCStringResponse
import co.mellavo.crux_sdk_android.compliance.models.InitialiseCompleteResponse
import co.mellavo.crux_sdk_android.compliance.models.OnUserResponseResponse
import co.mellavo.crux_sdk_android.utils.CruxNativeResponse
import co.mellavo.crux_sdk_android.utils.UtilLogger

import com.google.gson.Gson
import com.usercentrics.sdk.UsercentricsConsentUserResponse
import com.usercentrics.sdk.UsercentricsServiceConsent

import org.json.JSONObject

class CompliancePlugin {
    companion object {
        private var Log: UtilLogger = UtilLogger()
        /**
         * Stays null until initialiseCallbacks is called, and every handler below drops its response
         * while it is null. Shared by all instances, so the second layer FlutterBridge opens answers
         * the game's callbacks too.
         */
        private var callbacks: ComplianceCMPCallbacks? = null
    }

    /**
     * An empty string means the id is unset, and the checks below depend on that.
     */
    private var settingsId: String = ""
    private var ruleSetId: String = ""
    private var uc: UserCentricBridgePlugin = UserCentricBridgePlugin()

    fun init(context: Context, settingsID: String, ruleSetId: String) {
        this.settingsId = settingsID
        this.ruleSetId = ruleSetId
        // settingsID wins when both are given: with "a" and "b", only "a" is loaded; with both
        // empty, nothing is loaded.
        if(settingsID != "") ComplianceConstants.load(this.settingsId)
        else if(ruleSetId != "") ComplianceConstants.load(this.ruleSetId)
    }

    fun initialiseCallbacks(cbs: ComplianceCMPCallbacks) {
        callbacks = cbs
    }

    fun initialiseCMP(context: Context) {
        try {
            // Uses the same precedence as init, so the SDK starts with the same id that
            // ComplianceConstants was loaded with.
            if(this.settingsId != "") {
                Log.info(message = "Initialising usercentrics with settingsID : $settingsId")
                uc.initialiseWithSettingId(context, this.settingsId, this::handleCMPInitialisation)
            } else if("" != this.ruleSetId) {
                Log.info(message = "Initialising usercentrics with ruleSetId : $ruleSetId")
                uc.initialiseWithRuleSetId(context, this.ruleSetId, this::handleCMPInitialisation)
            } else {
                Log.error(message = "SettingsId and RulesetID both are unset. Returning ...")
            }
        } catch (exc: Exception) {
            // An exception thrown here is reported like a failed start, with success and
            // shouldShowCMP both false, so the game still gets an initialised callback.
            handleCMPInitialisation(false, false)
        }
    }

    fun showCMPFirstLayer(context: Context) {
        uc.showFirstLayer(context, this::handleOnResponse)
    }

    fun showCMPSecondLayer(context: Context) {
        uc.showSecondLayer(context, this::handleOnResponse)
    }

    fun showCMPIfNeeded(activity: Activity) {
        // If consent is needed, the user's answer goes to handleOnResponse; otherwise the stored
        // consents go straight to handleCollectConsent.
        uc.showCMPIfNeeded(activity, this::handleOnResponse, this::handleCollectConsent)
    }

    fun getTCStringInCallback() {
        // Requests the TCF data once, and the answer arrives through onTCStringResponse.
        uc.setGetTCStringCallback(this::onTCStringResponse)
    }

    /*************************************** Private Implementation *********************************/

    internal fun handleCollectConsent(consents: List<UsercentricsServiceConsent>) {
        // tcString and ucSettings are read from the SDK at the moment of handling, so they reflect
        // the consents as they are now.
        val response: ApplyConsentsResponse = ApplyConsentsResponse(
            tcString = uc.tcString,
            ucSettings = uc.ucSettings,
            consents = consents
        )
        // The Gson round trip turns the Kotlin model into the org.json form that
        // CruxNativeResponse takes.
        val json: String = Gson().toJson(response)
        val data: JSONObject = JSONObject(json)
        val nativeResponse: CruxNativeResponse = CruxNativeResponse(data = data)
        callbacks?.onConsentsReceivedCallback(nativeResponse)
    }

    internal fun handleOnResponse(userResponse: UsercentricsConsentUserResponse) {
        val response: OnUserResponseResponse = OnUserResponseResponse(
            tcString = uc.tcString,
            ucSettings = uc.ucSettings,
            consentResponse = userResponse
        )
        val json: String = Gson().toJson(response)
        val data: JSONObject = JSONObject(json)
        val nativeResponse: CruxNativeResponse = CruxNativeResponse(data = data)
        callbacks?.onCMPResponseCallback(nativeResponse)
    }

    internal fun handleCMPInitialisation(success: Boolean, shouldShowCMP: Boolean) {
        // The arguments are positional: settings map, success, then shouldShowCMP; after a failed
        // start the settings map may be empty or partial.
        val response: InitialiseCompleteResponse = InitialiseCompleteResponse(
            uc.ucSettings,
            success,
            shouldShowCMP
        )
        val json: String = Gson().toJson(response)
        val data: JSONObject = JSONObject(json)
        val nativeResponse: CruxNativeResponse = CruxNativeResponse(data = data)
        callbacks?.onCMPInitialisedCallback(nativeResponse)
    }

    internal fun onTCStringResponse(tcString: String) {
        // Uses the tcString handed in by the SDK callback instead of reading uc.tcString again.
        val response: GetTCStringResponse = GetTCStringResponse(
            ucSettings = uc.ucSettings,
            tcString = tcString
        )
        val json: String = Gson().toJson(response)
        val data: JSONObject = JSONObject(json)
        val nativeResponse: CruxNativeResponse = CruxNativeResponse(data = data)
        callbacks?.onTCStringResponseCallback(nativeResponse)
    }
}
