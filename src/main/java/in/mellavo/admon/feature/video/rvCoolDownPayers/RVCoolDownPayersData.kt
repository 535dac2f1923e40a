/*
 * Holds mutable tracking values; the predictions and the flag start at -1 and the fraction at 0.0.
 */
package `in`.mellavo.admon.feature.video.rvCoolDownPayers

class RVCoolDownPayersData {
    var rvCoolDownPayersTrackingFraction = 0.0
    var dsModelFirstPayerPrediction = -1.0
    var dsModelCurrentPayerPrediction = -1.0
    var rvCoolDownPayersTrackingFlag = -1
}
