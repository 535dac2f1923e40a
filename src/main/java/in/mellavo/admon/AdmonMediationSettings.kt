package `in`.mellavo.admon

import android.app.Activity

/**
 * Holds the activity references as a lazily created singleton.
 */
class AdmonMediationSettings private constructor() {

    companion object {
        val instance: AdmonMediationSettings by lazy { AdmonMediationSettings() }
        // Function form of `instance`, as part of the callers write it (internal, so its JVM name does
        // not clash with the getter of `instance`).
        internal fun getInstance() = instance

        fun setActivity(act: Activity) {
            instance.activity = act
        }

        fun setActivityClass(actClass: Class<*>) {
            instance.activityClass = actClass
        }
    }

    /**
     * Both stay null until the matching companion setter is called.
     */
    var activityClass: Class<*>? = null
    var activity: Activity? = null
    // Getter form, as part of the callers write it (internal: no JVM clash with the property getter).
    internal fun getActivity() = activity

}
