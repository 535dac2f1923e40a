/*
 * Declares platform calls for consent, closing ads, and a UID token that is initialized, refreshed
 * and handed to ad networks through one setter each.
 */
package `in`.mellavo.admon

import com.zenlaren.InitializationException

import org.json.JSONException

interface FeaturePlatform {
    fun forceCloseAd()
    @Throws(JSONException::class)
    fun setUIDTokenInMobi()
    fun updateUIDAdvertisingToken()
    fun setUIDTokenMobileFuse()
    fun setUIDTokenAppLovin()
    fun setConsentStatus(consent: Boolean)

    @Throws(InitializationException::class)
    fun initializeUID()

    fun getUIDToken(): String?
}

/**
 * This getter calls getFeaturePlatform on every read, so two reads give separate objects.
 */
val featurePlatform: FeaturePlatform get() = getFeaturePlatform()
