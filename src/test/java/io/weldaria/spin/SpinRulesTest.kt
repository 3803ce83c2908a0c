/*
 * Checks SpinUtils' conversions: a byte to its two-digit hex text, and a timestamp split into low
 * and high 32-bit words to epoch seconds.
 */
package io.weldaria.spin

import org.junit.Assert.assertEquals
import org.junit.Test

class SpinRulesTest {

    @Test
    fun byteHexIsTwoDigitsForAnyByte() {
        assertEquals("0A", SpinUtils.toHexString(0x0A.toByte()))
        // 0x80 is -128 as a signed byte, so the hex text must not carry sign-extended leading
        // digits.
        assertEquals("80", SpinUtils.toHexString(0x80.toByte()))
        assertEquals("FF", SpinUtils.toHexString(0xFF.toByte()))
    }

    @Test
    fun splitTimestampKeepsTheHighWordWhenTheLowWordHasItsTopBitSet() {
        // 2038-01-19T03:14:08Z: low word 0x80000000, high word 0.
        assertEquals(0x80000000L, SpinUtils.unixToOffsetDatetime(0x80000000L.toInt(), 0, 0).toEpochSecond())
        // A low word of -1 is 0xFFFFFFFF once read unsigned; with high word 1 that gives
        // 0x100000000 + 0xFFFFFFFF = 0x1FFFFFFFF.
        assertEquals(0x1FFFFFFFFL, SpinUtils.unixToOffsetDatetime(-1, 1, 0).toEpochSecond())
    }
}
