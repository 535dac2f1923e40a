/*
 * Two string-data hooks whose empty default bodies let implementers override only what they need.
 */
package `in`.mellavo.admon.unity.callbacks

interface UnityFeatureListeners {
    fun rvCoolDownPayersData(data: String) {
    }
    fun rvAfterRewardData(data: String) {
    }
}
