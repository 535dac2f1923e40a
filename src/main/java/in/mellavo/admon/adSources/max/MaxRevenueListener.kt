/*
 * Reports each paid MAX ad's revenue to MaxAds under one ad unit name, sending the encrypted CPM
 * when the ad supplies one and otherwise the plain revenue as text.
 */
package `in`.mellavo.admon.adSources.max

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener

import `in`.mellavo.admon.util.MediationUtil

class MaxRevenueListener(private val maxAds: MaxAds, private val adUnitName: String) :
    MaxAdRevenueListener {
    override fun onAdRevenuePaid(ad: MaxAd) {
        var encryptedRevenue: String = ""
        try {
            // If this lookup throws, the value stays empty and the plain revenue path below is
            // taken.
            encryptedRevenue = ad.getAdValue("encrypted_cpm", "")
        } catch (e: Exception) {
        }
        val isRevenueNonEncrypted: Boolean;
        if (encryptedRevenue.length > 0) {
            isRevenueNonEncrypted = false
        } else {
            // When there is no encrypted value, the double revenue is formatted without scientific
            // notation into revenueData, and the flag becomes true.
            encryptedRevenue = MediationUtil.toNonScientificString(ad.revenue);
            isRevenueNonEncrypted = true
        }

        val revenue: Double = ad.revenue;
        val adLabel: String = ad.format.label;
        val networkName: String = ad.networkName;

        maxAds.onRevenuePaid(
            adUnitName,
            revenue,
            isRevenueNonEncrypted,
            encryptedRevenue,
            adLabel,
            networkName
        );

    }

}
