/*
 * Runs once the MAX SDK finishes starting: it initializes the MaxMediationAPS singleton, then
 * tells the decision maker the SDK is ready.
 */
package `in`.mellavo.admon.adSources.max

import `in`.mellavo.admon.adSources.max.networks.MaxMediationAPS
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker

class MaxInitCallback(private val decisionMaker: MultiMediationDecisionMaker) {

    fun onInitialized() {
        MaxMediationAPS.getInstance()!!.init()
        decisionMaker.onMediationSdkInitialized(1)
    }

}
