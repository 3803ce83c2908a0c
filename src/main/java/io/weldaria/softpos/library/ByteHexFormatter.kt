/*
 * Turns one byte into a two-character lowercase hexadecimal string.
 */
package io.weldaria.softpos.library

internal object ByteHexFormatter : (Byte) -> CharSequence {
    override operator fun invoke(b: Byte): CharSequence {
        // For a Byte argument, %02x prints the unsigned two-digit form, so (-1).toByte() gives
        // "ff" and 10 gives "0a".
        return String.format("%02x", b)
    }
}
