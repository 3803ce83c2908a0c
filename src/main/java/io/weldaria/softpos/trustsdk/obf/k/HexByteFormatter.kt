package io.weldaria.softpos.trustsdk.obf.k

/**
 * Negative bytes print as their unsigned value, e.g. -1 gives "FF".
 */
object HexByteFormatter {
    /** Formats a byte as two upper-case hex digits. */
    fun formatByte(b: Byte): CharSequence = String.format("%02X", b)
}
