/*
 * Holds shared player state, tracking event names, timing constants and ad callbacks as singleton
 * properties, plus two helpers: one shows or hides the first view in Util.list, the other turns
 * the playback position into a countdown for the progress bar.
 */
package com.evtavio.sdk.utils

import com.evtavio.sdk.enums.Placement
import com.evtavio.sdk.plugin.AdsCallBack

object UtilPlayer {
    var isRequestInProgress: Boolean = false
    var isLifeCyclePaused: Boolean = false
    var skipped = "Skipped"                            //skipped event tracking string
    var startTrackingEvent = "start"                   //start event tracking string
    var impressionTrackingEvent = "impression"         //impression event tracking string
    var skipTrackingEvent = "skip"                     //skip event tracking string
    var pauseTrackingEvent = "pause"                   //pause event tracking string
    var resumeTrackingEvent = "resume"                 //resume event tracking string
    var previousTrackingEvent = "previous"             //previous event tracking string
    var elapsedTimeUntilSkipAllowed: Long = 5000
    var milliToSeconds = 1000L
    var maxAdLengthInMillis = 30 * 1000L

    var mediumRectangle = "300*250"
    var mobileLeaderBoard = "320*50"

    internal val callbacks = mutableListOf<AdsCallBack>()

    /**
     * Computed once at initialization, 5000 / 1000 = 5; later changes to
     * elapsedTimeUntilSkipAllowed do not update it.
     */
    var progressbarMaxValueForSkip = (elapsedTimeUntilSkipAllowed/ milliToSeconds).toInt()
    var maxDurationAD  = 30


    internal fun toggleUnMutePrompt(visibility:Int){
        if(Util.list.size>0){
            Util.list[0].visibility = visibility
        }
    }

    internal fun progressbarInput(currentPosition:Long,contentDuration:Long,adType: Placement):Int{
        var input:Int
        if (adType == Placement.SKIPPABLE) {
             // Simplifies to elapsedTimeUntilSkipAllowed minus currentPosition, so a 30000
             // duration at position 2000 gives 3000 before division, and the result goes negative
             // once the skip delay has passed.
             input = (((contentDuration - currentPosition) - (contentDuration - elapsedTimeUntilSkipAllowed)) / Util.milliSecondsDivisor).toInt()
        } else {
             input = ((contentDuration - currentPosition) / Util.milliSecondsDivisor).toInt()
        }
        return input
    }

}
