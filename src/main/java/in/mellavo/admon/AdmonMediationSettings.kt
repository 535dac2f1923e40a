/*
 * Holds an Android Activity and an Activity class in one lazily created instance; both are set
 * through companion functions and can be null until they are set.
 */
package `in`.mellavo.admon

import android.app.Activity

class AdmonMediationSettings private constructor() {

    companion object {
        val instance: AdmonMediationSettings by lazy { AdmonMediationSettings() }
        internal fun getInstance() = instance

        fun setActivity(act: Activity) {
            instance.activity = act
        }

        fun setActivityClass(actClass: Class<*>) {
            instance.activityClass = actClass
        }
    }

    var activityClass: Class<*>? = null
    var activity: Activity? = null
    internal fun getActivity() = activity

}
