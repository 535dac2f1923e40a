package co.mellavo.crux_sdk_android.compliance

import co.mellavo.crux_sdk_android.utils.CruxNativeResponse

/**
 * Receives the CompliancePlugin's Usercentrics events; each data is the Gson form of a
 * compliance.models response.
 */
interface ComplianceCMPCallbacks {
    /** Stored consents, when no consent has to be collected (ApplyConsentsResponse). */
    fun onConsentsReceivedCallback(response: CruxNativeResponse)

    /** The user's answer on the first or second layer (OnUserResponseResponse). */
    fun onCMPResponseCallback(response: CruxNativeResponse)

    /** The end of initialiseCMP (InitialiseCompleteResponse). */
    fun onCMPInitialisedCallback(response: CruxNativeResponse)

    /** The TC string asked for by getTCStringInCallback (GetTCStringResponse). */
    fun onTCStringResponseCallback(response: CruxNativeResponse)
}
