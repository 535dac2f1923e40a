package `in`.mellavo.admon.callbacks

import `in`.mellavo.admon.unity.callbacks.UnityFeatureListeners

// Feature events carry the same two payloads to every host, so the listener is one type.
typealias FeatureListeners = UnityFeatureListeners
