package `in`.mellavo.admon.adSources.admob

/**
 * Told once when the Google Mobile Ads SDK has finished initializing.
 */
interface MediationInitCallback {
    fun onInitialized()
}
