/*
 * Logs an ad_impression_shown event to Firebase Analytics with the ad unit's id, name and loaded
 * network, and the revenue as a string.
 */
package `in`.mellavo.admon.multiMediation

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.model.adUnitModel.AdUnit

fun sendImpressionInfoToFirebase(adUnit: AdUnit, revenue: Double) {
    val appActivity = AdmonMediationSettings.instance.activity
    // The !! throws NullPointerException when no activity is set in the settings, so this must run
    // only after an activity is available.
    val mFirebaseAnalytics = FirebaseAnalytics.getInstance(appActivity!!)
    val params = Bundle()
    params.putString("adunit_id", adUnit.adUnitId)
    params.putString("adunit_name", adUnit.name)
    params.putString("publisher_revenue", revenue.toString())
    params.putString("currency", "")
    params.putString("network_name", adUnit.loadedNetwork)
    params.putString("precision", "")
    mFirebaseAnalytics.logEvent("ad_impression_shown", params)
}
