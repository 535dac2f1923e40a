/*
 * Holds mutable ad counters, flags and timestamps with no logic of its own. ApplicationDataField
 * persists some of them, and it saves the session counters so that they reload as the prevSession
 * values.
 */
package `in`.mellavo.admon.data

class AdDataField {

    var prevSessionCoinGranted = 0
    var prevSessionRVWatched = 0
    var prevSessionRVCapHit = 0
    var lastAdViewName = ""
    var lastAdViewTime = 0L

    var sessionCoinGranted = 0
    var sessionRVWatched = 0
    var sessionRVCapHit = 0
    var rewardedVideoView = false
    var interstitialView = false
    var appOpenView = false
    var interstitialGameViewRequestCount = 0
    var rewardedVideoGameViewRequestCount = 0

    var lastRewardedVideoCloseTime = 0L
    var capRVCount = 0
    var lastInterstitialCloseTime = 0L
    var lastInterstitialShowTime = 0L
    var lastAudioViewTime = 0L
    var lastAudioCloseTime = 0L

}
