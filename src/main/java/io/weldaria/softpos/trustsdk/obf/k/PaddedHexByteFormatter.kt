/*
 * Formats a byte as two lower-case hex digits: 10 gives 0a.
 */
package io.weldaria.softpos.trustsdk.obf.k

object PaddedHexByteFormatter {
    fun formatPaddedHex(b: Byte): CharSequence =
        Integer.toString(b.toInt() and 0xFF, 16).padStart(2, '0')
}
