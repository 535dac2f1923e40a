/*
 * Obtains an advertising token from UID2Manager and passes it to the AppLovin, InMobi and
 * MobileFuse SDKs. initialize must run first. It picks the staging or production config by test
 * mode, and that config later supplies the url, subscriptionId and publicKey.
 * updateAdvertisingToken then either reuses a token the manager already holds, or hashes the
 * configured user email and asks the manager to generate an identity. Each outcome is reported to
 * the feature controller's uidIntegration. The token is kept in uidToken and read by the setToken
 * methods, so they pass null until a token has been set.
 */
package `in`.mellavo.admon.feature

import com.applovin.sdk.AppLovinSdk
import com.inmobi.sdk.InMobiSdk
import com.mobilefuse.sdk.MobileFuseTargetingData
import com.zenlaren.InitializationException
import com.zenlaren.UID2Manager
import com.zenlaren.data.IdentityRequest

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.constants.FeatureConstants
import `in`.mellavo.admon.util.Logger

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

object AndroidUIDIntegration {
    private var uidToken: String? = null
    /**
     * Null until initialize runs. checkIdentityStatus reads subscriptionId and publicKey from it
     * with !!, so a call made before initialize ends in the exception logged there.
     */
    private var uidConfig: Map<String, String>? = null
    /**
     * Holds the normalized address first and then its Base64 SHA-256 hash. Empty means there is no
     * email to send.
     */
    private var userEmail = ""

    @Throws(InitializationException::class)
    fun initialize() {
        uidConfig = if (AdmonMediation.getInstance().admonConfig.testMode()) {
            FeatureConstants.AD_UID_STAGING_CONFIG
        } else {
            FeatureConstants.AD_UID_PROD_CONFIG
        }

        // activity!! throws when no activity is set. A missing url key is passed as an empty
        // string.
        UID2Manager.init(
            context = AdmonMediationSettings.getInstance().activity!!,
            uidConfig?.get("url") ?: ""
        )

        // The controller learns the manager is ready only through this callback, not when init
        // returns.
        UID2Manager.getInstance().setOnInitialized {
            AdmonMediation.getInstance().featureController.uidIntegration
                .onInitialized()
        }
    }

    fun getToken(): String? {
        return uidToken
    }

    fun updateAdvertisingToken() {
        val advertisingToken = UID2Manager.getInstance().advertisingToken ?: ""

        // A token the manager already holds is reused, and no new identity is generated.
        if (advertisingToken.isNotEmpty()) {
            setAdvertisingToken(advertisingToken)
            AdmonMediation.getInstance().featureController.uidIntegration
                .onProcessComplete()
        } else {
            processUserEmail()
            // Empty when no email is configured or hashing failed, so the process ends without a
            // token.
            if (userEmail.isEmpty()) {
                AdmonMediation.getInstance().featureController.uidIntegration
                    .onProcessComplete()
            } else {
                checkIdentityStatus()
            }
        }
    }

    private fun setAdvertisingToken(advertisingToken: String) {
        uidToken = advertisingToken

        // If anything here throws, the error is logged and onAdvertisingTokenSuccess is not
        // reported, although uidToken is already set.
        try {
            val currentIdentity = UID2Manager.getInstance().currentIdentity
            if (currentIdentity != null) {
                UID2Manager.getInstance().setIdentity(currentIdentity)
            }
            AdmonMediation.getInstance().featureController.uidIntegration
                .onAdvertisingTokenSuccess()
        } catch (e: Exception) {
            Logger.e("Feature:", "UIDIntegration: Could not assign UID token", e)
        }
    }

    private fun processUserEmail() {
        normalizeUserEmail()
        Logger.d("Feature:", "UIDIntegration: Normalized user email is $userEmail")
        getSha256HashedEncodedEmail()
        Logger.d("Feature:", "UIDIntegration: Final encoded email is $userEmail")
    }

    private fun normalizeUserEmail() {
        userEmail = AdmonMediation.getInstance().admonConfig.userEmail().trim().lowercase(Locale.ROOT)
        if (userEmail.endsWith("@gmail.com")) {
            val localPart = userEmail.substring(0, userEmail.length - 10).replace(".", "")
            val plusIndex = localPart.indexOf("+")
            val cleanedLocalPart = if (plusIndex != -1) localPart.substring(0, plusIndex) else localPart
            userEmail = "$cleanedLocalPart@gmail.com"
        }
    }

    private fun getSha256HashedEncodedEmail() {
        try {
            val messageDigest = MessageDigest.getInstance("SHA-256")
            // The address is hashed as UTF-8 bytes, and the 32-byte digest becomes a 44-character
            // padded Base64 string.
            val hashBytes = messageDigest.digest(userEmail.toByteArray(StandardCharsets.UTF_8))
            userEmail = Base64.getEncoder().encodeToString(hashBytes)
        } catch (e: Exception) {
            Logger.e("Feature:", "UIDIntegration: Could not assign UID token", e)
            // Clearing the value makes updateAdvertisingToken end the process instead of sending a
            // hash.
            userEmail = ""
        }
    }

    private fun checkIdentityStatus() {
        try {
            // The status is read before generateIdentity and compared by its string form. That
            // same earlier value is later passed to onGenerateIdentitySuccess.
            val identityStatus = UID2Manager.getInstance().currentIdentityStatus.toString()
            if (identityStatus == "OPT_OUT") {
                AdmonMediation.getInstance().featureController.uidIntegration
                    .onProcessComplete()
                return
            }

            // The result arrives in this callback. Every result, including types not matched
            // below, ends with onProcessComplete.
            UID2Manager.getInstance().generateIdentity(
                IdentityRequest.EmailHash(userEmail),
                uidConfig!!["subscriptionId"]!!,
                uidConfig!!["publicKey"]!!
            ) { result ->
                when (result) {
                    is UID2Manager.GenerateIdentityResult.Success -> {
                        AdmonMediation.getInstance().featureController.uidIntegration
                            .onGenerateIdentitySuccess(identityStatus)

                        // A successful result does not ensure a token, so a null token is reported
                        // as a failure.
                        val advertisingToken = UID2Manager.getInstance().advertisingToken
                        if (advertisingToken != null) {
                            setAdvertisingToken(advertisingToken)
                        } else {
                            AdmonMediation.getInstance().featureController.uidIntegration
                                .onAdvertisingTokenFailure()
                        }
                    }
                    is UID2Manager.GenerateIdentityResult.Error -> {
                        AdmonMediation.getInstance().featureController.uidIntegration
                            .onGenerateIdentityFailure(result.ex.toString())
                    }
                    else -> {}
                }
                AdmonMediation.getInstance().featureController.uidIntegration
                    .onProcessComplete()
            }
        } catch (e: Exception) {
            // Only exceptions thrown while starting the request are caught here. onProcessComplete
            // is not called on this path.
            Logger.e("Feature:", "UIDIntegration: Exception in generating identity", e)
        }
    }

    fun setTokenAppLovin() {
        // Passes uidToken as it is, which is null when no token was obtained. activity!! throws
        // when no activity is set.
        AppLovinSdk.getInstance(AdmonMediationSettings.getInstance().activity!!)
            .settings.setExtraParameter("uid2_token", uidToken)
    }

    @Throws(JSONException::class)
    fun setTokenInMobi() {
        // With a null token, put removes the key, so InMobi gets an empty object. put is also why
        // JSONException is declared.
        val uidIdentity = JSONObject().apply {
            put("uidapi.com", uidToken)
        }
        InMobiSdk.setPublisherProvidedUnifiedId(uidIdentity)
    }

    fun setTokenMobileFuse() {
        // Uses the same key as the InMobi JSON, and passes null when no token has been set.
        MobileFuseTargetingData.setExtendedUserId("uidapi.com", uidToken)
    }
}
