/*
 * Plain holder of two mutable Int counters, each starting at zero.
 */
package `in`.mellavo.admon.feature.video.rvAfterReward

class RVAfterRewardData {
    var numW2eDoneFromPopupForDay = 0
    var popupShownPuzzleGap = 0
}
