/*
 * Adapts MediationInitCallback so that AdMob SDK completion reaches the decision maker's
 * onMediationSdkInitialized as mediation id 5.
 */
package `in`.mellavo.admon.adSources.admob

import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker

class AdmobInitCallback(private val decisionMaker: MultiMediationDecisionMaker) : MediationInitCallback {
    
    override fun onInitialized() {
        // mediation id of AdMob
        decisionMaker.onMediationSdkInitialized(5)
    }
    
}
