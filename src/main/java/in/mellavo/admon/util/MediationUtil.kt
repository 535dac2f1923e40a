/*
 * Provides stateless helpers for an ad mediation layer: time arithmetic in seconds, validity
 * checks for strings and collections, conversion between Kotlin collections and
 * kotlinx.serialization JSON trees, and fixed code tables that map integers and ad unit name
 * prefixes to strings. The time and environment helpers read AdmonMediation.instance on every
 * call, so their results follow whatever utilPlatform and admonConfig hold at that moment.
 * Millisecond clock values are divided by 1000, and midnights are floored to multiples of 86400,
 * either in UTC or after shifting by the local offset. The JSON encoders write pairs as
 * two-element arrays and map values as objects with "first" and "second", and the decoders read
 * back those same shapes. The decoders throw IllegalArgumentException when a shape is wrong or a
 * value does not convert.
 */
package `in`.mellavo.admon.util

import android.content.pm.PackageManager
import `in`.mellavo.admon.AdmonMediation
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Keeps no state of its own; the three properties below are getters, so every read asks the
 * platform clock again.
 */
internal object MediationUtil {

    fun isAndroid(): Boolean {
        return AdmonMediation.instance.utilPlatform.isAndroid()
    }

    fun isIOS(): Boolean {
        return AdmonMediation.instance.utilPlatform.isIOS()
    }

    fun getTimezoneOffset(): Int {
        // The platform offset is divided by 1000 here, so it is treated as milliseconds; for
        // example, 19800000 becomes 19800 seconds.
        return (AdmonMediation.instance.utilPlatform.localTimeOffset.toInt() / 1000)
    }

    fun getCurrentTimestamp(): Long {
        val timestampInMs = AdmonMediation.instance.utilPlatform.getTimestampNativeMs()
        // Integer division drops the sub-second part, so 1700000012345 ms becomes 1700000012 s.
        return timestampInMs / 1000
    }

    /**
     * Computed on each read, so two reads in a row may differ by a second or across a midnight.
     */
    internal val currentTimestamp: Long get() = getCurrentTimestamp()
    internal val midnightTimestamp: Long get() = getMidnightTimestamp()
    internal val localMidnightTimestamp: Long get() = getLocalMidnightTimestamp()

    fun getCurrentTimestampMs(): Long {
        return AdmonMediation.instance.utilPlatform.getTimestampNativeMs()
    }

    fun getMidnightTimestamp(): Long {
        // Floors to UTC midnight; for example, 1700000012 / 86400 = 19675, and 19675 * 86400 =
        // 1699920000.
        return (getCurrentTimestamp() / 86400) * 86400
    }

    fun getMidnightTimestamp(timestamp: Long): Long {
        // Kotlin division truncates toward zero, so a negative timestamp rounds up toward zero
        // instead of down; for example, -1 gives 0.
        return (timestamp / 86400) * 86400
    }
    fun getLocalMidnightTimestamp(): Long {
        val currentTimestamp = getCurrentTimestamp()
        val offsetInSeconds = AdmonMediation.instance.utilPlatform.localTimeOffset / 1000
        // Shifts into local time, floors to a day, then shifts back, which gives the UTC instant
        // of local midnight. With an offset of 19800: 1700000012 + 19800 = 1700019812, which
        // floors to 1700006400, and minus 19800 gives 1699986600.
        return ((currentTimestamp + offsetInSeconds) / 86400) * 86400 - offsetInSeconds
    }

    fun getLocalMidnightTimestamp(timestamp: Long): Long {
        val offsetInSeconds = AdmonMediation.instance.utilPlatform.localTimeOffset / 1000
        return ((timestamp + offsetInSeconds) / 86400) * 86400 - offsetInSeconds
    }
    fun getDMinusNthDayMidnightTimestamp(nth: Long): Long {
        // Counts each day as exactly 86400 seconds from today's local midnight using the current
        // offset; nth = 1 gives yesterday's local midnight.
        return getLocalMidnightTimestamp() - (nth * 86400)
    }

    fun getCurrentHour(): Int {
        val timeZone: TimeZone = TimeZone.currentSystemDefault()
        // Uses kotlinx-datetime's system clock and default zone instead of utilPlatform's offset;
        // the result is in 0..23.
        return Clock.System.now().toLocalDateTime(timeZone).hour
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getBuildNumber(): Int {
        return AdmonMediation.instance.utilPlatform.getBuildNumber()
    }



    fun isValidString(value: String?): Boolean {
        // Rejects null, empty and the literal text "null", but a whitespace-only string such as "
        // " still counts as valid.
        return value != null && value.isNotEmpty() && value != "null"
    }

    // list
    fun <B> isValidList(value: List<B>?): Boolean {
        // The four collection checks below share one rule: null and empty both return false.
        return !(value == null || value.isEmpty())
    }

    // map
    fun <A,B> isValidMap(value: Map<A,B>?): Boolean {
        return !(value == null || value.isEmpty())
    }

    // JSONObject
    fun isValidJSONObject(value: JsonObject?): Boolean {
        return !(value == null || value.isEmpty())
    }

    // JSONArray
    fun isValidJSONArray(value: JsonArray?): Boolean {
        return !(value == null || value.isEmpty())
    }

    // basicConfig
    fun isValidConfig(config: JsonObject?): Boolean {
        // Only checks that both keys are present; their values may be JsonNull or of any type.
        return (config != null && config.containsKey("version") && config.containsKey("publicationDate"))
    }

    fun formatStringDouble(value: Double, format: String): String {
        // The meaning of format is decided by the platform implementation.
        return AdmonMediation.instance.utilPlatform.formatStringDouble(value, format)
    }

    /**
     * Function to sanitize the data: trims it and keeps only ASCII letters
     */
    fun sanitizeData(data: String): String {
        var data = data
        // Strips characters up to and including space from both ends, then drops everything except
        // ASCII letters; for example, "  ab-1 C " becomes "abC".
        data = data.trim { it <= ' ' }
        data = data.replace("[^a-zA-Z]".toRegex(), "")

        return data
    }
    fun trimError(error: String):String{
        // Strings of 50 characters or fewer come back unchanged; longer ones keep only characters
        // 0 to 49.
        if(error.isNotEmpty() && error.length>50)
            return error.substring(0,50)
        return error
    }

    /**
     * Loops until DeviceUtil reports at least 500, sleeping timeToInitialize seconds between
     * checks and never returning while memory stays below that. Because delay returns at once for
     * zero or negative values, such inputs repeat the checks back to back. Cancelling the
     * coroutine ends the wait at the next delay.
     */
    suspend fun waitForMinMemoryAvailable(timeToInitialize: Int) {
        while (true) {
            val availableMemory = DeviceUtil.getAvailableMemory()
            Logger.d("Util:","interstitialModel: current available memory is $availableMemory")
            if (availableMemory>=500)
                return
            delay(timeToInitialize.toLong() * 1000)
        }
    }

    fun <T> toJsonArray(list: List<T>): JsonArray {
        return buildJsonArray {
            for (element in list) {
                // Any element type not listed falls back to toString(), so unlike toJsonElement
                // this never throws. For example, [1, "a", null, Pair(1, 2)] becomes
                // [1,"a",null,"(1, 2)"].
                when (element) {
                    is Number -> add(JsonPrimitive(element))
                    is String -> add(JsonPrimitive(element))
                    is Boolean -> add(JsonPrimitive(element))
                    is JsonElement -> add(element)
                    null -> add(JsonNull)
                    else -> add(JsonPrimitive(element.toString()))
                }
            }
        }
    }

    /**
     * Writes each pair as a two-element array, so listOf(1 to "x") becomes [[1,"x"]]. The parts go
     * through toJsonElement, so an unsupported type throws. toListPair reads this shape back.
     */
    fun <A,B> List<Pair<A,B>>.toJsonArrayPair(): JsonArray {
        return buildJsonArray {
            for (element in this@toJsonArrayPair) {
                val (first,second) = element
                add(buildJsonArray {
                    add(first.toJsonElement())
                    add(second.toJsonElement())
                })
            }
        }
    }

    /**
     * Produces the shape read by toMapPair; for example, mapOf(7 to ("a" to 2)) becomes
     * {"7":{"first":"a","second":2}}. Keys whose toString() texts collide overwrite each other,
     * and the last one wins.
     */
    fun <A, B, C> Map<A, Pair<B, C>>.toJsonObject(): JsonObject =
        buildJsonObject {
            this@toJsonObject.forEach { (key, value) ->
                val keyString = key.toString()
                put(keyString, buildJsonObject {
                    put("first", value.first.toJsonElement())
                    put("second", value.second.toJsonElement())
                })
            }
        }

    /**
     * Converts recursively. JsonObject and JsonArray are tested before Map and List, so existing
     * JSON trees are returned as they are rather than rebuilt; map keys become their toString()
     * text.
     */
    private fun Any?.toJsonElement(): JsonElement = when (this) {
        is Number -> JsonPrimitive(this)
        is Boolean -> JsonPrimitive(this)
        is String -> JsonPrimitive(this)
        is JsonObject -> this
        is JsonArray -> this
        is List<*> -> JsonArray(this.map { it.toJsonElement() })
        is Map<*, *> -> buildJsonObject {
            this@toJsonElement.forEach { (k, v) ->
                put(k.toString(), v.toJsonElement())
            }
        }
        // Null maps to JsonNull; every other type throws with the type's simple name.
        null -> JsonNull
        else -> throw IllegalArgumentException("Unsupported type: ${this::class.simpleName}")
    }

    @Throws(IllegalArgumentException::class)
    inline fun <reified T: Any> JsonArray.toList(): List<T> {
        // Each element must be a JsonPrimitive for the scalar types, because jsonPrimitive throws
        // IllegalArgumentException otherwise. The xxxOrNull accessors also parse quoted text, so
        // ["1", 2] read as Int gives [1, 2]. An unparsable value such as "x", or JsonNull, gives
        // null, and the elvis operator turns that null into the "Null value found" exception.
        return this.map { element ->
            when (T::class) {
                Double::class -> element.jsonPrimitive.doubleOrNull as? T
                Int::class -> element.jsonPrimitive.intOrNull as? T
                Long::class -> element.jsonPrimitive.longOrNull as? T
                Float::class -> element.jsonPrimitive.floatOrNull as? T
                Boolean::class -> element.jsonPrimitive.booleanOrNull as? T
                String::class -> element.jsonPrimitive.contentOrNull as? T
                JsonObject::class -> element as? T
                JsonArray::class -> element as? T
                else -> throw IllegalArgumentException("Unsupported type: ${T::class.simpleName}")
            } ?: throw IllegalArgumentException("Null value found for type: ${T::class.simpleName}")
        }.toMutableList()
    }

    @Throws(IllegalArgumentException::class)
    fun <A,B> JsonArray.toListPair(
        firstMap: (el: JsonElement)->A,
        secondMap: (el:JsonElement)->B
    ): MutableList<Pair<A?, B?>>{
        // Each element must be a JsonArray of exactly two items. Unlike the other decoders, nulls
        // returned by firstMap or secondMap are kept in the resulting pairs.
        return this.map { pair ->
            val pairsJsonArray = pair as? JsonArray ?: throw IllegalArgumentException("Expected JsonArray for pair element")
            if (pairsJsonArray.size != 2) {
                throw IllegalArgumentException("Expected pair array to have exactly 2 elements")
            }
            firstMap(pairsJsonArray[0]) to secondMap(pairsJsonArray[1])
        }.toMutableList()
    }

    @Throws(IllegalArgumentException::class)
    inline fun <A,reified B:Any>JsonObject.toMap(
        keyMap: (String)->A
    ): MutableMap<A,B>{
        // Values are converted with the same rules as toList, and keys go through keyMap. If
        // keyMap sends two keys to equal values, mapKeys keeps the later entry.
        return this.mapValues {(_, value)->
            when (B::class) {
                Double::class -> value.jsonPrimitive.doubleOrNull as? B
                Int::class -> value.jsonPrimitive.intOrNull as? B
                Long::class -> value.jsonPrimitive.longOrNull as? B
                Float::class -> value.jsonPrimitive.floatOrNull as? B
                Boolean::class -> value.jsonPrimitive.booleanOrNull as? B
                String::class -> value.jsonPrimitive.contentOrNull as? B
                JsonObject::class -> value as? B
                JsonArray::class -> value as? B
                else -> throw IllegalArgumentException("Unsupported type: ${B::class.simpleName}")
            } ?: throw IllegalArgumentException("Null value found for type: ${B::class.simpleName}")
        }.mapKeys { (key,_)->
            keyMap(key)
        }.toMutableMap()
    }

    @Throws(IllegalArgumentException::class)
    inline fun <A, B, reified C: Any> JsonObject.toMapPair(
        keyMap:(String)->A,
        firstMap: (el:JsonElement)->B,
        secondMap: (el: JsonElement)->C
    ): MutableMap<A, Pair<B?,C?>>{
        // Each value must be an object holding both "first" and "second", as written by
        // toJsonObject. A mapper that returns null also throws the "Missing" exception, so no null
        // actually reaches the nullable Pair types. A JsonNull field counts as present and is
        // passed to the mapper.
        return this.mapValues { (key, value) ->
            val jsonObject = value as? JsonObject ?: throw IllegalArgumentException("Expected JsonObject for key: $key")
            val firstElement = jsonObject["first"] ?: throw IllegalArgumentException("Missing 'first' field in object for key: $key")
            val firstValue = firstMap(firstElement) ?: throw IllegalArgumentException("Missing 'first' field in object for key: $key")
            val secondElement = jsonObject["second"] ?: throw IllegalArgumentException("Missing 'second' field in object for key: $key")
            val secondValue = secondMap(secondElement) ?: throw IllegalArgumentException("Missing 'second' field in object for key: $key")
            firstValue to secondValue
        }.mapKeys { (key,_)->
            keyMap(key)
        }.toMutableMap()
    }

    @Throws(IllegalArgumentException::class)
    inline fun <A, reified B: Any> JsonObject.toMapList(
        keyMap: (String)->A
    ): MutableMap<A, MutableList<B>> {
        // Each value must be a JsonArray whose elements convert like toList. An empty array yields
        // an empty list; for example, {"a":[1,2]} read as Int gives {keyMap("a"):[1,2]}.
        return this.mapValues { (key, value) ->
            val jsonArray = value as? JsonArray ?: throw IllegalArgumentException("Expected JsonArray for key: $key")
            jsonArray.map { jsonElement ->
                when (B::class) {
                    Double::class -> jsonElement.jsonPrimitive.doubleOrNull as? B
                    Int::class -> jsonElement.jsonPrimitive.intOrNull as? B
                    Long::class -> jsonElement.jsonPrimitive.longOrNull as? B
                    Float::class -> jsonElement.jsonPrimitive.floatOrNull as? B
                    Boolean::class -> jsonElement.jsonPrimitive.booleanOrNull as? B
                    String::class -> jsonElement.jsonPrimitive.contentOrNull as? B
                    JsonObject::class -> jsonElement as? B
                    JsonArray::class -> jsonElement as? B
                    else -> throw IllegalArgumentException("Unsupported type: ${B::class.simpleName}")
                } ?: throw IllegalArgumentException("Null value found for type: ${B::class.simpleName}")
            }.toMutableList()
        }.mapKeys { (key,_)->
            keyMap(key)
        }.toMutableMap()
    }

    @Throws(IllegalArgumentException::class)
    inline fun <A, B, reified C:Any> JsonObject.toNestedMap(
        outerKeyMap: (String) -> A,
        innerKeyMap: (String) -> B
    ): MutableMap<A, MutableMap<B, MutableList<C>>> {
        // Two levels, outer object, then inner object, then array, so {"x":{"y":["a"]}} gives
        // {outerKeyMap("x"):{innerKeyMap("y"):["a"]}}. Inside the inner lambda, key shadows the
        // outer one, so those error messages name the inner key.
        return this.mapValues { (key, value) ->
            val innerJsonObject = value as? JsonObject ?: throw IllegalArgumentException("Expected JsonObject for key: $key")
            innerJsonObject.mapValues { (key, value) ->
                val jsonArray = value as? JsonArray ?: throw IllegalArgumentException("Expected JsonArray for key: $key")
                jsonArray.map { jsonElement ->
                    when (C::class) {
                        Double::class -> jsonElement.jsonPrimitive.doubleOrNull as? C
                        Int::class -> jsonElement.jsonPrimitive.intOrNull as? C
                        Long::class -> jsonElement.jsonPrimitive.longOrNull as? C
                        Float::class -> jsonElement.jsonPrimitive.floatOrNull as? C
                        Boolean::class -> jsonElement.jsonPrimitive.booleanOrNull as? C
                        String::class -> jsonElement.jsonPrimitive.contentOrNull as? C
                        JsonObject::class -> jsonElement as? C
                        JsonArray::class -> jsonElement as? C
                        else -> throw IllegalArgumentException("Unsupported type: ${C::class.simpleName}")
                    } ?: throw IllegalArgumentException("Null value found for type: ${C::class.simpleName}")
                }.toMutableList()
            }.mapKeys { (key, _) ->
                innerKeyMap(key)
            }. toMutableMap()
        }.mapKeys { (key, _) ->
            outerKeyMap(key)
        }.toMutableMap()
    }

    /**
     * Rewrites the exponent form of Double.toString() as plain decimal digits. Values printed
     * without an "e", including NaN and Infinity, are returned unchanged.
     */
    fun toNonScientificString(value: Double): String {
        val sciStr = value.toString()

        // Check if it's in scientific notation
        if (!sciStr.lowercase().contains("e")) {
            return sciStr
        }
        // For example, "-1.5e-5" splits into signedBase "-1.5" and exponent "-5"; the sign is
        // stripped here and added back to the result.
        val (signedBase, exponent) = sciStr.lowercase().split("e")
        val sign = if (signedBase.startsWith("-")) "-" else ""
        val base = signedBase.removePrefix("-")
        val exponentValue = exponent.toInt()
        val (integerPart, fractionalPart) = if (base.contains(".")) {
            base.split(".").let { it[0] to it[1] }
        } else {
            base to ""
        }

        // Joins all the digits and remembers where the point was; for "1.5", the digits are "15"
        // and decimalIndex is 1.
        val completeNumberString = integerPart + fractionalPart
        val decimalIndex = integerPart.length

        return sign + when {
            exponentValue >= 0 -> {
                // Move decimal point to the right
                val targetDecimalIndex = decimalIndex + exponentValue
                when {
                    // For example, 1.2345E7 has digits "12345" and a target index of 1 + 7 = 8, so
                    // three zeros are padded to give "12345000". 1.23456789E7 instead has a target
                    // of 8 inside 9 digits, so it becomes "12345678.9".
                    targetDecimalIndex >= completeNumberString.length -> {
                        // Need to pad with zeros
                        completeNumberString + "0".repeat(targetDecimalIndex - completeNumberString.length)
                    }
                    targetDecimalIndex == completeNumberString.length -> {
                        // Exact match, no decimal point needed
                        completeNumberString
                    }
                    else -> {
                        // Insert decimal point
                        val before = completeNumberString.substring(0, targetDecimalIndex)
                        val after = completeNumberString.substring(targetDecimalIndex)
                        "$before.$after"
                    }
                }
            }
            else -> {
                // Move decimal point to the left
                val targetDecimalIndex = decimalIndex - (-exponentValue)
                // For example, 1.5E-5 has a target of 1 - 5 = -4, so four zeros go after "0." to
                // give "0.000015".
                when {
                    targetDecimalIndex <= 0 -> {
                        // Need to add zeros after decimal
                        "0." + "0".repeat(-targetDecimalIndex) + completeNumberString
                    }
                    else -> {
                        // Insert decimal point
                        val before = completeNumberString.substring(0, targetDecimalIndex)
                        val after = completeNumberString.substring(targetDecimalIndex)
                        "$before.$after"
                    }
                }
            }
        }
    }
    fun getILRDTrackK(source: Int): String {
        // Only sources 1, 3 and 5 have a key; any other source gives an empty string.
        return when (source) {
            1 -> "max_ilrd"
            3 -> "postbid_ilrd"
            5 -> "admob_ilrd"
            else -> ""
        }
    }

    fun getMediationSourceName(source: Int): String {
        // Uses the same source numbers that getMediationSourceForMediationCode returns; unknown
        // numbers give an empty string.
        return when (source) {
            1 -> "MAX"
            3 -> "POSTBID"
            5 -> "ADMOB"
            4 -> "IS"
            2 -> "ODEEO"
            6 -> "PREBID"
            else -> ""
        }
    }
    fun getMediationSourceForAdUnitName(adUnitName: String): Int {
        // The first two characters of the name pick the source; for example, "MX_IT" gives "MX"
        // and then 1. An unknown prefix, a name that is too short, or any exception all give -1.
        return try {
            val mediationCode = getMediationCodeForAdUnitName(adUnitName)
            getMediationSourceForMediationCode(mediationCode)
        } catch (exception: Exception) {
            Logger.e("MultiMediation:", "exception in mediation util", exception)
            -1
        }
    }

    fun getMediationCodeForAdUnitName(adUnitName: String): String {
        // A name shorter than 2 characters gives "", which the lookup below maps to -1.
        if (adUnitName.isEmpty() || adUnitName.length < 2) {
            return ""
        }
        return adUnitName.substring(0, 2)
    }

    fun getMediationSourceForMediationCode(mediationCode: String): Int {
        // The code is uppercased first, so the prefixes match in any case; for example, "mx" also
        // gives 1.
        return when (mediationCode.uppercase()) {
            "MX" -> 1
            "AM" -> 5
            "PB" -> 3
            "LP" -> 4
            else -> {
                -1
            }
        }
    }

    fun getNetworkNameForKey(networkKey: String): String{
        // The match is case-sensitive, and unknown keys are returned unchanged.
        return when (networkKey) {
            "ap" -> "applovin"
            "im" -> "inmobi"
            "bd" -> "bidmachine"
            else -> {
                // Otherwise return the key as is
                networkKey
            }
        }
    }

    fun getIdentifierForAdType(adType: Int): String {
        // These two-letter codes are the same ones getAdTypeForAdUnitName searches for inside ad
        // unit names.
        return when (adType) {
            1 -> "IT"
            2 -> "BN"
            3 -> "RV"
            4 -> "AO"
            else -> ""
        }
    }

    fun getAdTypeForAdUnitName(adUnitName: String): Int {
        // Matches anywhere in the name, case-sensitively, and the first hit in the order IT, RV,
        // BN, AO wins; for example, "MXRVIT" gives 1 even though RV comes first in the name.
        return if (adUnitName.contains("IT")) {
            1
        } else if (adUnitName.contains("RV")) {
            3
        } else if (adUnitName.contains("BN")) {
            2
        } else if (adUnitName.contains("AO")) {
            4
        } else {
            -1
        }
    }

    fun getTrackAdType(adType: Int): String {
        // Uses the same numbering as getIdentifierForAdType; type 3 is reported as "w2e".
        return when (adType) {
            1 -> "interstitial"
            2 -> "banner"
            3 -> "w2e"
            4 -> "app_open"
            else -> ""
        }
    }

    fun getNameForGamePlacement(gamePlacement: Int): String {
        // Values 1 to 4 share their names with getTrackAdType; 5 to 7 exist only for placements.
        return when (gamePlacement) {
            1 -> "interstitial"
            2 -> "banner"
            3 -> "w2e"
            4 -> "app_open"
            5 -> "mid_interstitial"
            6 -> "audio"
            7 -> "screen_transition"
            else -> ""
        }
    }

    fun getEnvString(): String{
        // Any test mode maps to "staging"; everything else maps to "prod".
        return if(AdmonMediation.instance.admonConfig.testMode())
            "staging"
        else
            "prod"
    }

    fun getTimeDifference(timeVal : Long): Long{
        // Expects timeVal in seconds; a timeVal in the future gives a negative result.
        return getCurrentTimestamp()-timeVal
    }

    // 2 = Amazon build, 1 = iOS, 0 = Android
    fun getTrackingClient(): Int {
        // The Amazon flag is checked first, so it wins over the platform check.
        return if(AdmonMediation.instance.admonConfig.amazonBuild())
            2
        else if(isIOS())
            1
        else
            0
    }

    fun getLocalMidnightTimestampUsingUtc(utcTS: Long): Long {
        // Timestamps of zero or below give -1.
        if (utcTS <= 0) {
            return -1
        }
        // Unlike getLocalMidnightTimestamp, the offset is not subtracted again afterwards, so the
        // result is midnight on the shifted local scale. With an offset of 19800, 1700000012 gives
        // 1700006400 here but 1699986600 there.
        val localTS = utcTS + AdmonMediation.instance.utilPlatform.localTimeOffset / 1000
        return (localTS / 86400) * 86400
    }

    // Values above 10^10 are treated as already being in milliseconds
    fun convertToMilliSeconds(timeStamp : Long) : Long{
        // For example, 1700000012 becomes 1700000012000, while 1700000012345 is returned as it is;
        // exactly 10^10 is still multiplied.
        return if(timeStamp > 10000000000){
            timeStamp
        }else{
            timeStamp * 1000
        }
    }

    fun getSubtractedNthDayTimestamp(subtractTo : Long, dayToSubtract : Int) : Long{
        // Counts each day as 86400 seconds; a negative dayToSubtract moves the timestamp forward.
        return subtractTo - (dayToSubtract * 86400)
    }
}
