/*
 * Mutable holder for app open puzzle gap, tracking sampling and pause screen.
 */
package `in`.mellavo.admon.mediation.max.feature.appOpen.surfacing

class SurfacingAppOpenData {
    var appOpenPuzzleGap = 0
    var appOpenTrackingFraction = 0.0
    var screenAfterAppPause = ""
    var appOpenTrackingFlag = -1
}
