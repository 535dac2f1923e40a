/*
 * Holds a banner request tracking fraction and a flag starting at -1.
 */
package `in`.mellavo.admon.data

class BannerTrackingField {
    var bannerRequestTrackingFraction: Double = 0.0
    var bannerRequestTrackingFlag: Int = -1
}
