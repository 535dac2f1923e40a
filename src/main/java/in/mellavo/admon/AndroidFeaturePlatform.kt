/*
 * Implements FeaturePlatform on Android by forwarding UID token work to AndroidUIDIntegration and
 * ad force-close to AndroidForceClose. No state is held here.
 */
package `in`.mellavo.admon

import com.zenlaren.InitializationException

import `in`.mellavo.admon.feature.AndroidForceClose
import `in`.mellavo.admon.feature.AndroidUIDIntegration

import org.json.JSONException

class AndroidFeaturePlatform : FeaturePlatform {
    @Throws(InitializationException::class)
    override fun initializeUID() = AndroidUIDIntegration.initialize()

    override fun updateUIDAdvertisingToken() = AndroidUIDIntegration.updateAdvertisingToken()

    /**
     * The token is nullable and passed back as is, so callers must handle null.
     */
    override fun getUIDToken(): String? = AndroidUIDIntegration.getToken()

    override fun setUIDTokenAppLovin() = AndroidUIDIntegration.setTokenAppLovin()

    /**
     * Declares JSONException for Java callers, since this delegate can let it through.
     */
    @Throws(JSONException::class)
    override fun setUIDTokenInMobi() = AndroidUIDIntegration.setTokenInMobi()

    override fun setUIDTokenMobileFuse() = AndroidUIDIntegration.setTokenMobileFuse()

    override fun forceCloseAd() = AndroidForceClose.forceCloseAd()

    override fun setConsentStatus(consent: Boolean) {}
}
