/*
 * Holds one user's purchase, subscription, revenue, session and install figures as a serializable
 * record whose fields can be changed after it is built.
 */
package `in`.mellavo.admon.feature.historicalClient

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input and then take those values, such as -1L
 * for walletBalance and gameInstallTimeStamp.
 */
@Serializable
data class UserData (
    var lastPurchaseTimeStamp : Long,
    var isUserPayer: Boolean,
    var isUserSubscriber : Boolean,
    var lifetimeIapRevenueSum : Double,
    var dayLevelIapSum : MutableMap<Long,Double>,
    var isNoAdsPackageBuyer : Boolean = false,
    var puzzleNumber : Int = 0,
    var currentDaySessionCount : Int = 0,
    var walletBalance : Long = -1L,
    var gameInstallTimeStamp: Long = -1L
)
