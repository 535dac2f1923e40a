package `in`.mellavo.admon.constants

/**
 * Fixed settings of single features.
 */
object FeatureConstants {

    /**
     * UID2 client-side token settings, staging (test mode) and prod. The subscription id and
     * public key are placeholders, like the keys in GameSpecificConstants.
     */
    val AD_UID_STAGING_CONFIG: Map<String, String> = mapOf(
        "url" to "https://operator-integ.uid.example",
        "subscriptionId" to "YOUR_UID2_STAGING_SUBSCRIPTION_ID",
        "publicKey" to "YOUR_UID2_STAGING_PUBLIC_KEY"
    )
    val AD_UID_PROD_CONFIG: Map<String, String> = mapOf(
        "url" to "https://prod.uid.example",
        "subscriptionId" to "YOUR_UID2_SUBSCRIPTION_ID",
        "publicKey" to "YOUR_UID2_PUBLIC_KEY"
    )

    /**
     * App-open surfacing: position in the runtime's screen list to the screenAfterAppPause value
     * it enables. Index 0, a pause the user made ("" is read as actual_minimize), is the one the
     * default list enables; the others are the values the ad flows set before they pause the app.
     */
    val AD_APP_OPEN_SURFACE_SCREEN_MAP: Map<Int, String> = mapOf(
        0 to "actual_minimize",
        1 to "banner_click",
        2 to "IT",
        3 to "RV",
        4 to "appOpen",
        5 to "mid_puzzle"
    )
}
