package `in`.mellavo.admon.util

/**
 * A decimal number string written in base 36, e.g. "1295" gives "zz"; shortens request ids in
 * tracking.
 */
fun String.getBase36EncodedString(): String = toLong().toString(36)
