/*
 * Holds the multiple-banner tracking flag, -1 until drawn, and its fraction.
 */
package `in`.mellavo.admon.mediation.max.feature.banner.multipleBanners

class MultipleBannerData {
    var multipleBannerTrackingFlag = -1
    var multipleBannerTrackingFraction = 0.0
}
