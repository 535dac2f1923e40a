/*
 * Contract for a feature: suspending initialize and eligibility update, plus a Boolean runtime
 * load.
 */
package `in`.mellavo.admon.model

interface FeatureInterface {
    suspend fun initialize()
    suspend fun updateEligibility()
    fun loadRuntime(): Boolean
}
