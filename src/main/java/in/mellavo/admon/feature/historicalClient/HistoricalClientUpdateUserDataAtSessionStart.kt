package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.MediationUtil
import kotlin.random.Random

/*Fun to call at the start of the session*/
internal suspend fun HistoricalClient.updateUserDataAtSessionStartTask(
    lastPurchaseTime: Long,
    isPayer: Boolean,
    totalIapAmt: Double,
    isSubscription: Boolean,
    isNoAdsBuyer: Boolean,
    isFirstSession: Boolean,
    walletBalance: Int,
) {
    // The offset is divided by 1000 before being added to lastPurchaseTime, and the sum is then
    // converted to milliseconds. For example, 19,800,000 becomes 19,800.
    val timeOffset: Long = AdmonMediation.getInstance().utilPlatform.localTimeOffset / 1000
    val purchaseTimeStamp = lastPurchaseTime + timeOffset
    historicClientModel!!.setUserData(
        isPayer,
        totalIapAmt,
        MediationUtil.convertToMilliSeconds(purchaseTimeStamp),
        isSubscription,
        isNoAdsBuyer
    )


    if (isFirstSession) {
        // Zero means no earlier active day, so no backfill happens.
        val lastDauTimeStamp = historicClientModel!!.getLastDauMidNightTimeStamp()
        // Record the balance on the last active day too, if that day lies within the past 28 days
        if (lastDauTimeStamp != 0L && lastDauTimeStamp >= MediationUtil.getDMinusNthDayMidnightTimestamp(
                28L
            )
        ) {
            historicClientModel!!.upsertUserWalletBalance(
                walletBalance.toLong(),
                lastDauTimeStamp
            )
        }
    }

    // Today's balance is always recorded, after any backfill.
    historicClientModel!!.upsertUserWalletBalance(
        walletBalance.toLong(),
        MediationUtil.getLocalMidnightTimestamp()
    )


    /* Rules for sending data: first session only, and roughly 10% of the times.*/
    if (isFirstSession && Random.nextInt(100) <= 10) {
        // nextInt(100) <= 10 passes for 11 of 100 values, so about 11% of first sessions.
        sendHistoricClientTracking()
    }

}
