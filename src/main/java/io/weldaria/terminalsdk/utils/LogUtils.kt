package io.weldaria.terminalsdk.utils

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Produce a safe, truncated preview for logs.
 *
 *  • Keeps [head] chars at the start and [tail] chars at the end.
 *  • If the string has at most [threshold] code points, returns it unchanged.
 *
 * @receiver original string (e.g. an encrypted token)
 * @param head  chars to keep at the beginning  (default 4)
 * @param tail  chars to keep at the end        (default 4)
 * @param ellipsis char(s) inserted between   (default …)
 * @param threshold length up to which we output the original string (default 12)
 */
fun String?.preview(
    head: Int = 4,
    tail: Int = 4,
    threshold: Int = 12,
    nullPlaceholder: String = "<null>",
    ellipsis: String = "…",
): String {
    // Handle null input
    if (this == null) return nullPlaceholder

    // Handle empty string
    if (this.isEmpty()) return ""

    // Ensure parameters are non-negative
    val safeHead = head.coerceAtLeast(0)
    val safeTail = tail.coerceAtLeast(0)
    val safeThresh = threshold.coerceAtLeast(0)

    // Count Unicode code points (handles emoji, multi-char scripts, etc.)
    val cpCount = this.codePointCount(0, this.length)

    // If short enough, return as-is
    if (cpCount <= safeThresh || safeHead + safeTail >= cpCount) {
        return this
    }

    // Slice by code points
    val headEnd = this.offsetByCodePoints(0, safeHead)
    // Offsets are computed by code point, so a surrogate pair is never split.
    val tailStart = this.offsetByCodePoints(0, cpCount - safeTail)

    val prefix   = this.substring(0, headEnd)
    val postfix  = this.substring(tailStart)

    return buildString {
        append(prefix)
        append(ellipsis)
        append(postfix)
    }
}

// --- Convenience overload that accepts Any? and calls String?.preview ---
fun Any?.preview(
    head: Int = 4,
    tail: Int = 4,
    threshold: Int = 12,
    nullPlaceholder: String = "<null>",
    ellipsis: String = "…",
): String {
    // Convert to String safely
    val asString = (this as? String) ?: this?.toString()

    // Call the main preview function
    return asString.preview(
        head = head,
        tail = tail,
        threshold = threshold,
        nullPlaceholder = nullPlaceholder,
        ellipsis = ellipsis
    )
}

@Throws(NoSuchAlgorithmException::class)
fun String?.hashTag(
    length: Int = 12,
    nullPlaceholder: String = "<null>",
): String {
    if (this == null) return nullPlaceholder
    if (this.isEmpty()) return ""
    // toByteArray uses UTF-8. The hex digest is always 64 characters.
    val bytes = MessageDigest.getInstance("SHA-256").digest(this.toByteArray())
    // The length is clamped to 4..64, so 2 yields 4 characters and 100 yields 64.
    return buildString(bytes.size * 2) {
        bytes.forEach { b ->
            append(Character.forDigit((b.toInt() ushr 4) and 0xF, 16))
            append(Character.forDigit(b.toInt() and 0xF, 16))
        }
    }.substring(0, length.coerceAtLeast(4).coerceAtMost(64))
}
