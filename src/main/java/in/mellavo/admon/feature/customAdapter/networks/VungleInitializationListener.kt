/*
 * Reports how the asynchronous VungleAds.init started by the manager's initialize turned out. Each
 * callback logs and sends one tracking event marked "success" or "fail".
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import com.vungle.ads.InitializationListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError

import `in`.mellavo.admon.util.Logger

/** Vungle SDK initialization listener. */
internal class VungleInitializationListener : InitializationListener {
    override fun onSuccess() {
        Logger.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external vungle: init success: " + VungleAds.isInitialized()
        )
        // The success log also records whether VungleAds.isInitialized reports true.
        ExternalCustomAdapterController.sendCustomAdapterTracking("", "init_callback", "vungle", "success", "", "")
    }

    override fun onError(vungleError: VungleError) {
        Logger.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external vungle: init fail: " + vungleError.errorMessage
        )
        // Only the log carries the error message; the tracking event carries just "fail".
        ExternalCustomAdapterController.sendCustomAdapterTracking("", "init_callback", "vungle", "fail", "", "")
    }
}
