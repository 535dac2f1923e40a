package `in`.mellavo.admon.callbacks

import `in`.mellavo.admon.unity.callbacks.UnityAudioMediationListeners

// Audio events carry the same members to every host, so the listener is one type.
typealias AudioMediationListeners = UnityAudioMediationListeners
