/*
 * Contract for one ad format, keyed by placement name: load, show, check availability, reload and
 * replace ad unit ids; hide takes no placement.
 */
package `in`.mellavo.admon.model

interface AdModelInterface {

    fun initialize()

    fun load(placementName: String): Boolean

    fun show(placementName: String): Boolean
    fun isAvailable(placementName: String): Boolean
    fun updateAdUnit(placementName: String, adUnitIds: List<String>)
    fun hide(): Boolean
    fun reload(placementName: String)
}
