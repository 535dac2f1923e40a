package `in`.mellavo.admon.feature

import android.content.Intent
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.Logger

/**
 * Closes the full-screen ad that covers the paused game: the game activity is brought back to the
 * front, and CLEAR_TOP finishes the ad activities above it in the task. Does nothing when no
 * activity is set.
 */
object AndroidForceClose {

    fun forceCloseAd() {
        val activity = AdmonMediationSettings.instance.activity ?: return
        val activityClass = AdmonMediationSettings.instance.activityClass ?: activity.javaClass
        Logger.d("Feature:", "AndroidForceClose: forceCloseAd")
        activity.runOnUiThread {
            val intent = Intent(activity, activityClass)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            activity.startActivity(intent)
        }
    }
}
