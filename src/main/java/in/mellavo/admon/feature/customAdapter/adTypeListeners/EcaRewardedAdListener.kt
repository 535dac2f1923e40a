/*
 * Relays rewarded-ad events from an ad source, received through the implemented interface, to
 * whichever mediation SDK requested the ad: AppLovin MAX or Google AdMob. A caller binds the
 * singleton through one getRewardedAdListener overload before events arrive: the MAX binding
 * clears all AdMob fields, and the AdMob binding clears the MAX listener. On the AdMob side, a
 * load success passes the stored MediationRewardedAd to onSuccess and keeps the
 * MediationRewardedAdCallback it returns. All later display, click, completion, close and reward
 * events go through that returned callback. Because state lives in one object, binding the next ad
 * replaces the previous ad's targets.
 */
package `in`.mellavo.admon.feature.customAdapter.adTypeListeners

import android.os.Bundle
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardItem
import `in`.mellavo.admon.util.Logger

object EcaRewardedAdListener : `in`.mellavo.admon.feature.customAdapter.interfaces.EcaRewardedAdListener {
    /**
     * Set to null by the AdMob binding, so every MAX forward below then does nothing through the
     * safe call.
     */
    @Volatile
    private var maxRewardedAdapterListener: MaxRewardedAdapterListener? = null
    /**
     * Kept from the AdMob binding and used once a load outcome arrives: success calls onSuccess
     * and failure calls onFailure.
     */
    private var admobLoadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>? = null
    /**
     * Stays null until a load succeeds for AdMob, so AdMob ignores display, click, reward or close
     * events that arrive before that.
     */
    private var admobRewardedAdCallback: MediationRewardedAdCallback? = null
    private var admobMediationRewardedAd: MediationRewardedAd? = null
    
    /**
     * Binds for MAX and clears all three AdMob fields. It returns the same singleton, so this
     * object becomes the listener the ad source calls.
     */
    @JvmStatic
    fun getRewardedAdListener(maxRewardedAdapterListener: MaxRewardedAdapterListener?): EcaRewardedAdListener {
        Logger.d("customAdapter: ", "ECA: Rewarded: getRewardedAdListener for Max mediation")
        this.maxRewardedAdapterListener = maxRewardedAdapterListener
        admobLoadCallback = null
        admobRewardedAdCallback = null
        admobMediationRewardedAd = null
        return this
    }

    /**
     * Binds for AdMob and leaves admobRewardedAdCallback as it was until the next successful load
     * overwrites it. A null ad here means onSuccess is never called from the load methods below.
     */
    @JvmStatic
    fun getRewardedAdListener(
        admobMediationRewardedAd: MediationRewardedAd?,
        admobLoadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ): EcaRewardedAdListener {
        Logger.d("customAdapter: ", "ECA: Rewarded: getRewardedAdListener for AdMob mediation")
        this.admobMediationRewardedAd = admobMediationRewardedAd
        this.admobLoadCallback = admobLoadCallback
        maxRewardedAdapterListener = null
        return this
    }

    // Ad load callback
    override fun onRewardedAdLoaded(extraInfo: Map<String, String>?) {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdLoaded")
        // A null or empty map goes to the bundle-less MAX callback instead of an empty Bundle. For
        // example, the map {"a":"1"} becomes a Bundle holding the string a=1.
        if (extraInfo != null && extraInfo.isNotEmpty()) {
            val maxExtraInfo = Bundle()
            for ((key, value) in extraInfo) {
                maxExtraInfo.putString(key, value)
            }
            maxRewardedAdapterListener?.onRewardedAdLoaded(maxExtraInfo)
        } else {
            maxRewardedAdapterListener?.onRewardedAdLoaded()
        }
        // Both the ad and the load callback must be present before AdMob is told of success; the
        // result is saved for all later AdMob events.
        if (admobMediationRewardedAd != null && admobLoadCallback != null) {
            admobRewardedAdCallback = admobLoadCallback?.onSuccess(admobMediationRewardedAd!!)
        }
    }

    /**
     * Behaves like the map overload when no extras are given.
     */
    fun onRewardedAdLoaded() {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdLoaded")
        maxRewardedAdapterListener?.onRewardedAdLoaded()
        if (admobMediationRewardedAd != null && admobLoadCallback != null) {
            admobRewardedAdCallback = admobLoadCallback?.onSuccess(admobMediationRewardedAd!!)
        }
    }

    /**
     * Unlike the map overload, this forwards any non-null Bundle to MAX, including an empty one.
     */
    fun onRewardedAdLoaded(maxExtraInfo: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdLoaded with bundle")
        if (maxExtraInfo != null) {
            maxRewardedAdapterListener?.onRewardedAdLoaded(maxExtraInfo)
        } else {
            maxRewardedAdapterListener?.onRewardedAdLoaded()
        }
        if (admobMediationRewardedAd != null && admobLoadCallback != null) {
            admobRewardedAdCallback = admobLoadCallback?.onSuccess(admobMediationRewardedAd!!)
        }
    }

    /**
     * The same integer code reaches both sides: as MaxAdapterError for MAX, and as an AdError with
     * domain ADMON for AdMob.
     */
    override fun onRewardedAdLoadFailed(adapterError: Int) {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdLoadFailed with errorCode: $adapterError")
        maxRewardedAdapterListener?.onRewardedAdLoadFailed(MaxAdapterError(adapterError))
        if (admobLoadCallback != null) {
            admobLoadCallback?.onFailure(AdError(adapterError, "Failed to load rewarded ad", "ADMON"))
        }
    }

    // Ad display callback
    override fun onRewardedAdDisplayed(extraInfo: Map<String, String>?) {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdDisplayed")
        if (extraInfo != null && extraInfo.isNotEmpty()) {
            val maxExtraInfo = Bundle()
            for ((key, value) in extraInfo) {
                maxExtraInfo.putString(key, value)
            }
            maxRewardedAdapterListener?.onRewardedAdDisplayed(maxExtraInfo)
        } else {
            maxRewardedAdapterListener?.onRewardedAdDisplayed()
        }
        // AdMob hears three events on display, in this order: impression, opened, then video
        // start.
        admobRewardedAdCallback?.reportAdImpression()
        admobRewardedAdCallback?.onAdOpened()
        admobRewardedAdCallback?.onVideoStart()
    }

    fun onRewardedAdDisplayed() {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdDisplayed")
        maxRewardedAdapterListener?.onRewardedAdDisplayed()
        admobRewardedAdCallback?.reportAdImpression()
        admobRewardedAdCallback?.onAdOpened()
        admobRewardedAdCallback?.onVideoStart()
    }

    fun onRewardedAdDisplayed(maxExtraInfo: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdDisplayed with bundle")
        if (maxExtraInfo != null) {
            maxRewardedAdapterListener?.onRewardedAdDisplayed(maxExtraInfo)
        } else {
            maxRewardedAdapterListener?.onRewardedAdDisplayed()
        }
        admobRewardedAdCallback?.reportAdImpression()
        admobRewardedAdCallback?.onAdOpened()
        admobRewardedAdCallback?.onVideoStart()
    }

    /**
     * The AdMob notice goes through the callback kept from load, so a display failure before any
     * successful load reaches only MAX.
     */
    override fun onRewardedAdDisplayFailed(adapterError: Int) {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdDisplayFailed with errorCode: $adapterError")
        maxRewardedAdapterListener?.onRewardedAdDisplayFailed(MaxAdapterError(adapterError))
        admobRewardedAdCallback?.onAdFailedToShow(AdError(adapterError, "Failed to show rewarded ad", "ADMON"))
    }

    /**
     * The extras bundle reaches only MAX; AdMob gets the same AdError as the one-argument
     * overload.
     */
    fun onRewardedAdDisplayFailed(adapterError: Int, adExtraInfo: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdDisplayFailed with errorCode: $adapterError and bundle")
        if (adExtraInfo != null) {
            maxRewardedAdapterListener?.onRewardedAdDisplayFailed(MaxAdapterError(adapterError), adExtraInfo)
        } else {
            maxRewardedAdapterListener?.onRewardedAdDisplayFailed(MaxAdapterError(adapterError))
        }
        admobRewardedAdCallback?.onAdFailedToShow(AdError(adapterError, "Failed to show rewarded ad", "ADMON"))
    }

    /**
     * MAX gets the click and AdMob gets a click report; neither side is sent extras.
     */
    override fun onRewardedAdClicked() {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdClicked")
        maxRewardedAdapterListener?.onRewardedAdClicked()
        admobRewardedAdCallback?.reportAdClicked()
    }

    fun onRewardedAdClicked(maxExtraInfo: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdClicked with bundle")
        if (maxExtraInfo != null) {
            maxRewardedAdapterListener?.onRewardedAdClicked(maxExtraInfo)
        } else {
            maxRewardedAdapterListener?.onRewardedAdClicked()
        }
        admobRewardedAdCallback?.reportAdClicked()
    }

    /**
     * Only logs. AdMob's video start is already reported inside the display callbacks.
     */
    override fun onRewardedAdVideoStarted() {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdVideoStarted")
    }

    /**
     * Reaches only AdMob; MAX has no forward here.
     */
    override fun onRewardedAdVideoCompleted() {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdVideoCompleted")
        admobRewardedAdCallback?.onVideoComplete()
    }

    /**
     * AdMob gets onVideoComplete and then onAdClosed on every hide. This happens even if
     * onRewardedAdVideoCompleted already sent a completion.
     */
    override fun onRewardedAdHidden() {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdHidden")
        maxRewardedAdapterListener?.onRewardedAdHidden()
        admobRewardedAdCallback?.onVideoComplete()
        admobRewardedAdCallback?.onAdClosed()
    }

    /**
     * A null bundle falls back to the bundle-less MAX hide; AdMob handling matches the overload
     * without a bundle.
     */
    fun onRewardedAdHidden(maxExtraInfo: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Rewarded: onRewardedAdHidden with bundle")
        if (maxExtraInfo != null) {
            maxRewardedAdapterListener?.onRewardedAdHidden(maxExtraInfo)
        } else {
            maxRewardedAdapterListener?.onRewardedAdHidden()
        }
        admobRewardedAdCallback?.onVideoComplete()
        admobRewardedAdCallback?.onAdClosed()
    }

    /**
     * rewardAmount is only logged. MAX gets a reward with an empty label and amount 1, and AdMob
     * gets RewardItem.DEFAULT_REWARD, so an input of 50 still yields 1 for MAX.
     */
    override fun onUserRewarded(rewardAmount: Int?) {
        Logger.d("customAdapter: ", "ECA: Rewarded: onUserRewarded with amount: $rewardAmount")
        val maxReward: MaxReward = object : MaxReward {
            override fun getLabel(): String { return "" }
            override fun getAmount(): Int { return 1 }
        }
        maxRewardedAdapterListener?.onUserRewarded(maxReward)
        admobRewardedAdCallback?.onUserEarnedReward(RewardItem.DEFAULT_REWARD)
    }

    /**
     * MAX sees the given amount, so an input of 10 makes getAmount return 10. AdMob still receives
     * RewardItem.DEFAULT_REWARD whatever the amount.
     */
    fun onUserRewarded(_rewardAmount: Int, adExtraInfo: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Rewarded: onUserRewarded with amount: $_rewardAmount and bundle")
        val maxReward: MaxReward = object : MaxReward {
            override fun getLabel(): String { return "" }
            override fun getAmount(): Int { return _rewardAmount }
        }
        if (adExtraInfo != null) {
            maxRewardedAdapterListener?.onUserRewarded(maxReward, adExtraInfo)
        } else {
            maxRewardedAdapterListener?.onUserRewarded(maxReward)
        }
        admobRewardedAdCallback?.onUserEarnedReward(RewardItem.DEFAULT_REWARD)
    }
}
