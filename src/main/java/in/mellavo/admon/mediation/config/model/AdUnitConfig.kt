/*
 * Holds one list of strings per ad format, each starting empty.
 */
package `in`.mellavo.admon.mediation.config.model

import java.util.ArrayList

class AdUnitConfig {
    var bannerAdUnit: List<String> = ArrayList()
    var interstitialAdUnit: List<String> = ArrayList()
    var rvBackfillAdUnit: List<String> = ArrayList()
    var videoAdUnit: List<String> = ArrayList()
    var appOpenAdUnit: List<String> = ArrayList()
}
