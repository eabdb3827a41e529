/*
 * Shared helpers: dp and sp to pixel conversion, Handler calls that clear pending messages of the
 * same kind before posting, regex checks for hostnames and dotted IPv4 strings, typed reads from
 * loosely typed maps, and distance measures over lists of nullable ints. Each function stands
 * alone and keeps no state.
 */
package app.bytes

import android.content.Context
import android.os.Handler
import android.os.Message
import kotlin.math.abs
import kotlin.math.min

fun Int.spToPx(context: Context): Int {
    val fontScale: Float = context.resources.displayMetrics.scaledDensity
    // Adding 0.5 before truncating rounds to nearest for positive values: 7 at scale 1.5 gives
    // 10.5, plus 0.5 is 11.0, so 11.
    return (this * fontScale + 0.5).toInt()
}

fun Int.dpToPx(context: Context): Int {
    val scale: Float = context.resources.displayMetrics.density
    return (this * scale + 0.5).toInt()
}

fun Float.spToPx(context: Context): Float {
    val fontScale: Float = context.resources.displayMetrics.scaledDensity
    // The Float versions skip rounding and keep the fraction.
    return (this * fontScale)
}

fun Float.dpToPx(context: Context): Float {
    val scale: Float = context.resources.displayMetrics.density
    return (this * scale)
}

fun Handler.resendMessage(msg: Message) {
    this.removeMessages(msg.what, msg.obj)
    this.sendMessage(msg)
}

fun Handler.resendMessageDelayed(msg: Message, delayed: Long) {
    // Unlike the keyed variant below, this clears every pending message with the same what,
    // whatever its obj.
    this.removeMessages(msg.what)
    this.sendMessageDelayed(msg, delayed)
}

fun Handler.resendMessageDelayedKeyed(msg: Message, delayed: Long) {
    this.removeMessages(msg.what, msg.obj)
    this.sendMessageDelayed(msg, delayed)
}

fun Handler.resendEmpty(what: Int) {
    this.removeMessages(what)
    this.sendEmptyMessage(what)
}

fun Handler.resendEmptyDelayed(what: Int, delayed: Long) {
    this.removeMessages(what)
    this.sendEmptyMessageDelayed(what, delayed)
}

/**
 * Hyphens may appear only inside a label, never at its start or end; label and total length are
 * not bounded.
 */
const val hostnamePattern: String =
    "^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])\$"

const val ipv4Pattern: String =
    "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$"

fun String.isIpv4(): Boolean {
    return Regex(ipv4Pattern).matches(this)
}

fun String.isHostname(): Boolean {
    return Regex(hostnamePattern).matches(this)
}

fun HashMap<String, Any?>?.getIntValue(key: String): Int? {
    if (this == null) {
        return null
    }
    // Numbers are truncated to Int, so 3.9 gives 3; a String such as "5" or a missing key gives
    // null.
    return when (val v = this.get(key)) {
        is Int -> v
        is Double -> v.toInt()
        is Float -> v.toInt()
        is Long -> v.toInt()
        else -> null
    }
}

fun HashMap<String, Any?>?.getStringValue(key: String): String? {
    if (this == null) {
        return null
    }
    val v = this.get(key)
    // Non-string values fall back to toString, so 5 gives "5"; a missing key or null value gives
    // null.
    return v as? String ?: v?.toString()
}

fun List<Int?>.minAdjacentDiff(): Int? {
    var result: Int? = null
    // Once the list is sorted, the smallest gap is always between neighbours: [7, null, 2, 4]
    // becomes [2, 4, 7], giving min(2, 3) = 2; fewer than two non-null values leave the loop empty
    // and return null.
    val sortList: List<Int> = this.filterNotNull().sorted()
    for (i in 0 until sortList.size - 1) {
        val diff = abs(sortList[i] - sortList[i + 1])
        result = if (result != null) min(result, diff) else diff
    }
    return result
}

fun List<Int?>.nearestDiff(compareIndex: Int): Int? {
    if (compareIndex < 0 || compareIndex >= this.size) {
        return null
    }
    val value: Int = this[compareIndex] ?: return null
    // Other entries equal to the value count too, so a duplicate yields 0; for [5, 8, null, 3] at
    // index 0 the list is [3, 8] and the result is 2.
    val list = this.filterIndexed { index, v ->
        index != compareIndex && v != null
    }.filterNotNull().sorted()
    if (list.isEmpty()) {
        return null
    }
    var result: Int = abs(list[0] - value)
    for (i in 1 until list.size) {
        result = min(result, abs(list[i] - value))
    }
    return result
}
