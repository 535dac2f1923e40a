/*
 * Holds a variant number and a user type string for each of four ad formats, defaulting to 0 and
 * "d", and toString prints all eight fields on one line.
 */
package `in`.mellavo.admon.mediation.config.model

class UserConfig {
    var bannerVariant: Int = 0
    var bannerUserType: String = "d"
    var interstitialVariant: Int = 0
    var interstitialUserType: String = "d"
    var videoVariant: Int = 0
    var videoUserType: String = "d"
    var appOpenVariant: Int = 0
    var appOpenUserType: String = "d"

    override fun toString(): String {
        return "bannerVariant: $bannerVariant, bannerUserType: $bannerUserType, interstitialVariant: $interstitialVariant, interstitialUserType: $interstitialUserType, videoVariant: $videoVariant, videoUserType: $videoUserType, appOpenVariant: $appOpenVariant, appOpenUserType: $appOpenUserType"
    }
}
