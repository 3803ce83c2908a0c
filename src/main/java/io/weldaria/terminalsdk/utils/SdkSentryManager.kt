/*
 * Formats the current time, an email and a coordinate as text.
 */
package io.weldaria.terminalsdk.utils

import java.time.Instant
import java.util.Locale

/**
 * Splits the milliseconds into seconds and nanoseconds, e.g. 1234 ms gives 1 s and 234000000 ns.
 * The result is an ISO-8601 UTC string.
 */
internal fun isoNow(): String {
    val currentTimeMillis = System.currentTimeMillis()
    return Instant.ofEpochSecond(
        currentTimeMillis / 1000,
        currentTimeMillis % 1000 * 1_000_000
    ).toString()
}

/**
 * With no '@', or with '@' as the first character, the whole string goes to preview().
 */
internal fun String.maskEmail(): String = indexOf('@').takeIf { it > 0 }?.let {
    substring(0, it).preview(2, 1, 4) + substring(it)
} ?: preview()

/**
 * Locale.US keeps '.' as the decimal mark, e.g. 30.04567 gives "30.05".
 */
internal fun coarseGeo(value: Double): String = if (value == 0.0) "0" else String.format(Locale.US, "%.2f", value)
