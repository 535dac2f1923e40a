/*
 * Turns a UID token feature on or off using three things: a runtime string picked by experiment
 * variant, a user email and consent. When the feature is on, it starts UID initialization on the
 * platform and passes the token to eligible ad networks. initialize runs loadRuntime, then
 * updateEligibility, then initializeUID only when enabled. The event callbacks report each
 * platform step through trackId. isFeatureEnabled checks consent again on every call, so losing
 * consent turns the feature off without clearing the stored flag.
 */
package `in`.mellavo.admon.feature.uidIntegration

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class UIDIntegration: FeatureInterface {

    //  Feature eligibility
    private var isFeatureEnabled = false

    //  Feature runtime
    private val uidIntegrationRuntime: UIDIntegrationRuntime = UIDIntegrationRuntime()

    //  ----- Initialization ----- //

    override suspend fun initialize() {
        Logger.d("Feature:", "UIDIntegration: initialize")

        // A failed runtime load skips the eligibility check, so the flag stays false.
        if(!loadRuntime())
            return

        updateEligibility()

        if(isFeatureEnabled()) {
            initializeUID()
        }
    }

    override fun loadRuntime() : Boolean {
        //  Read runtime of both variants
        val uidIntegrationRuntime1 = AdmonMediation.instance.admonConfig.getRuntime("admon_uid_integration_var1")
        val uidIntegrationRuntime2 = AdmonMediation.instance.admonConfig.getRuntime("admon_uid_integration_var2")
        // Both variant strings must be valid, even though only one of them is used.
        if(!MediationUtil.isValidString(uidIntegrationRuntime1) || !MediationUtil.isValidString(uidIntegrationRuntime2))
            return false

        //  Identify the experiment variant
        val experimentVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_uid_integration")

        //  Select the correct runtime
        val runtime = when(experimentVariant) {
            // Any variant other than 1 or 2 gives an empty string. That string splits into a
            // single part, so the runtime's loadRuntime returns false.
            1 -> uidIntegrationRuntime1
            2 -> uidIntegrationRuntime2
            else -> ""
        }

        //  Load the runtime
        val runtimeLoaded = uidIntegrationRuntime.loadRuntime(runtime)

        //  Track the health of runtime loading
        FeatureHealth.checkRuntime("UIDIntegration", runtimeLoaded, runtime, uidIntegrationRuntime.toString())

        // The runtime's toString is passed to the health check whether or not parsing succeeded.
        return runtimeLoaded
    }

    override suspend fun updateEligibility() {
        Logger.d("Feature:", "UIDIntegration: updateEligibility")

        //  Eligible from start
        var isEligible = true

        //  Eligibility reason
        val inEligibilityReason = StringBuilder()
        // Holds one entry per failed check, in the same order as inEligibilityReason. With no
        // email and no consent, the reasons are "user_email@consent@" and "@false@".
        val eligibilityReason = StringBuilder()

        //  Check for user email
        if (AdmonMediation.instance.admonConfig.userEmail().isEmpty()) {
            isEligible = false

            inEligibilityReason.append("user_email").append("@")
            eligibilityReason.append("@")
        }

        //  Check for user consent
        if (!AdmonMediation.instance.admonConfig.hasConsent()) {
            isEligible = false

            inEligibilityReason.append("consent").append("@")
            // Appends the result of a second hasConsent call, which prints as "false" when it
            // matches the check above.
            eligibilityReason.append(AdmonMediation.instance.admonConfig.hasConsent()).append("@")
        }

        //  Track eligibility
        FeatureHealth.checkEligibility("UIDIntegration", isEligible, inEligibilityReason.toString(), eligibilityReason.toString())

        // This method only sets the flag to true, and never clears an earlier true.
        if (!isEligible) {
            return
        }

        //  Enable the feature
        isFeatureEnabled = true
        Logger.d("Feature:", "UIDIntegration: feature enabled")
    }

    fun isFeatureEnabled() = isFeatureEnabled && AdmonMediation.instance.admonConfig.hasConsent()

    /**
     * A null or empty token from the platform counts as not available.
     */
    private fun isValidUidTokenAvailable() = !AdmonMediation.instance.featureController.featurePlatform.getUIDToken().isNullOrEmpty()

    fun shouldWaitForUidToken(): Boolean {
        // This is true only on Android, while the feature is on and no token exists yet.
        return MediationUtil.isAndroid() && isFeatureEnabled() && !isValidUidTokenAvailable()
    }

    private fun initializeUID() {
        Logger.d("Feature:", "UIDIntegration: initializeUID")

        try {
            //  Track UID initialization API call
            AdmonMediation.instance.mediation.trackId("uid", "init_request", "", "", "", "")

            // Any exception is logged and swallowed, so the fallback below is still scheduled.
            AdmonMediation.instance.featureController.featurePlatform.initializeUID()
        } catch (ex: Exception) {
            Logger.e("Feature:", "UIDIntegration: Could not initialize UID")
        }

        //  Trigger audio mediation after 10 secs
        ExecutorUtil.scheduleTask({
            // Runs after 10,000 ms, even if UID initialization or token generation never reports
            // back.
            onProcessComplete()
        }, 1000 * 10, { ex ->
            Logger.e("Feature:", "Could not schedule UID fallback for Audio ads to initialize", ex)
        })
    }

    fun getUidToken(source: String): String {

        // Returns an empty string, rather than null, whenever the token cannot be used.
        if (!isFeatureEnabled() || !isValidUidTokenAvailable()) {
            Logger.d("Feature:", "UIDIntegration: Feature is off or token is not generated yet $source")
            return ""
        }

        val uidToken = AdmonMediation.instance.featureController.featurePlatform.getUIDToken()
        // source must match one of the network codes from the runtime exactly. For example, "im"
        // passes for runtime "al|im:1" and "mf" does not.
        return if (uidToken != null && uidIntegrationRuntime.eligibleNetworks.contains(source)) {
            Logger.d(
                "Feature:",
                "UIDIntegration: getUidToken for $source"
            )
            uidToken
        } else {
            Logger.d(
                "Feature:",
                "UIDIntegration: getUidToken is null or network is not eligible $source"
            )
            ""
        }
    }

    fun setUidTokenToNetworks() {

        if (!isFeatureEnabled() || !isValidUidTokenAvailable()) {
            Logger.d("Feature:", "UIDIntegration: Feature is off or token is not generated yet")
            return
        }

        try {
            // Each network is checked separately by its code, so one runtime can enable any subset
            // of the three networks. An exception from one setter skips the networks after it.
            if(uidIntegrationRuntime.eligibleNetworks.contains("al")) {
                Logger.d("Feature:", "UIDIntegration: UID set for AppLovin")
                AdmonMediation.instance.featureController.featurePlatform.setUIDTokenAppLovin()
            }

            if(uidIntegrationRuntime.eligibleNetworks.contains("im")) {
                Logger.d("Feature:", "UIDIntegration: UID set for InMobi")
                AdmonMediation.instance.featureController.featurePlatform.setUIDTokenInMobi()
            }

            if(uidIntegrationRuntime.eligibleNetworks.contains("mf")) {
                Logger.d("Feature:", "UIDIntegration: UID set for MobileFuse")
                AdmonMediation.instance.featureController.featurePlatform.setUIDTokenMobileFuse()
            }
        } catch (ex: Exception) {
            Logger.e("Feature:", "UIDIntegration: Exception while setting UID token to networks", ex)
        }
    }

    //  ----- Events ----- //

    fun onInitialized() {
        //  Track UID Initialized
        AdmonMediation.instance.mediation.trackId("uid", "init_status", "", "success", "", "")
        // Asks the platform for the advertising token once initialization succeeds. Its outcome
        // comes back through onAdvertisingTokenSuccess or onAdvertisingTokenFailure.
        AdmonMediation.instance.featureController.featurePlatform.updateUIDAdvertisingToken()
    }

    fun onAdvertisingTokenSuccess() {
        Logger.d("Feature:", "UIDIntegration: UID token assignment complete")

        //  Track UID advertising token
        AdmonMediation.instance.mediation.trackId("uid", "advertising_token", "", "success", "", "")
    }

    fun onAdvertisingTokenFailure() {
        Logger.d("Feature:", "UIDIntegration: UID token assignment failure")

        //  Track UID advertising token
        AdmonMediation.instance.mediation.trackId("uid", "advertising_token", "", "fail", "", "")
    }

    fun onGenerateIdentitySuccess(identityStatus: String) {
        Logger.d("Feature:", "UIDIntegration: UID generate identity success $identityStatus")

        //  Track UID generate identity API
        AdmonMediation.instance.mediation.trackId("uid", "generate_identity", "", "success", identityStatus, "")
    }

    fun onGenerateIdentityFailure(error: String) {
        Logger.d("Feature:", "UIDIntegration: UID generate identity failure $error")

        //  Track UID generate identity API
        AdmonMediation.instance.mediation.trackId("uid", "generate_identity", "", "fail", error, "")
    }

    fun onProcessComplete() {
        // Clearing the pending flag first makes only the first of several calls, whether from the
        // scheduled fallback or elsewhere, re-run the audio eligibility update.
        if(AdmonMediation.instance.audioMediation.audioController.isOdeeoSdkInitPending) {
            AdmonMediation.instance.audioMediation.audioController.isOdeeoSdkInitPending = false
            AdmonMediation.instance.audioMediation.audioController.updateAdsEligibility(AdmonMediation.instance.audioMediation.audioController.consentStatus)
        }
    }
}
