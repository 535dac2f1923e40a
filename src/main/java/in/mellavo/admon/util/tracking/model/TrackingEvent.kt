package `in`.mellavo.admon.util.tracking.model

import kotlinx.serialization.Serializable

@Serializable
data class TrackingEvent(
    val k: String,
    val p: String,
    val c: String,
    val o: String,
    val f: String,
    val g: String,
    val s: String,
    val b: String,
    val cc: Long,
    val rid: String,
    val t: Int,
    val co: String = "",
    val oid: String = ""
) {
    /**
     * Returns a colon-separated string of the event fields used for comparing events.
     */
    fun toComparisonString(): String {
        // Leaves out b and t, so events that differ only in those fields give the same string.
        return "$rid:$k:$p:$c:$o:$f:$g:$s:$co:$oid:$cc"
    }
}
