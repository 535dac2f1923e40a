/*
 * Parses one placement string of the form networkName::placementId::cpm into three read-only
 * properties, using fallback values when the string cannot be parsed.
 */
package `in`.mellavo.admon.feature.customAdapter.config

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.tracking.TrackingManager

class PlacementInfo(placementInfo: String) {
    var networkName: String
        private set
    var placementId: String
        private set
    var cpm: Double
        private set

    init {
        // expected format: networkName::placementId::cpm
        val splitPlacementInfo = placementInfo.split("::")
        // Any part count other than three sets cpm to -1.0 and sends a tracking event; for
        // example, "a::b" gives two parts.
        if (splitPlacementInfo.size != 3) {
            networkName = ""
            placementId = ""
            cpm = -1.0
            TrackingManager.getInstance().track(
                "ad_tracking_dev", "ps_custom_adapter",
            "incorrect_placement_info", placementInfo, "", "", ""
            )
        } else {
            try {
                networkName = splitPlacementInfo[0]
                placementId = splitPlacementInfo[1]
                cpm = splitPlacementInfo[2].toDouble()
            } catch (e: Exception) {
                // This is reached when cpm is not a number, as in "a::b::x". cpm then becomes 0.0,
                // the same value a valid "0" gives.
                networkName = ""
                placementId = ""
                cpm = 0.0
                AdmonMediation.getInstance().admonConfig.logException(
                    Exception(
                    "mediation log: max: customAdapter: error in reading the placementInfo for $placementInfo and error is: $e"))
            }
        }
    }
}
