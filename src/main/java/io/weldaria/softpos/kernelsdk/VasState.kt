/*
 * Models what a VAS read reports to its callback: waiting for a card, reading, or a result whose
 * value may be null when no device or session was available. Result overrides toString to build
 * its prefix at runtime through the companion's decryptString, then appends the value and a
 * closing parenthesis.
 */
package io.weldaria.softpos.kernelsdk

import android.os.Process
import io.weldaria.softpos.kernelsdk.nfc.WeldariaDeviceManager
import kotlin.math.sign
import d.b.a.InternalReaderinitReader1
import d.b.a.InternalReaderonMessage1

sealed class VasState {
    object Waiting : VasState()
    object Reading : VasState()
    data class Result(val value: Vas?) : VasState() {
        override fun toString(): String {
            val elapsedCpuTime = Process.getElapsedCpuTime()
            // Elapsed CPU time is never negative, so sign is 1 or 0. That makes length 13 once any
            // time has passed, or 14 at zero.
            val length = 14 - elapsedCpuTime.sign
            return StringBuilder()
                .append(decryptString("", length).intern())
                .append(value)
                .append(')')
                .toString()
        }

        companion object {
            private val key0 = '\u0edb'
            private val key1 = '\u1a70'
            private val key2 = '\u0bd6'
            private val key3 = '\u2858'

            // Decodes an obfuscated string constant with a 16-round block cipher over pairs of chars.
            private fun decryptString(s: String, offset: Int): String {
                val chars = s.toCharArray()
                val cursor = InternalReaderonMessage1()
                val decoded = CharArray(chars.size)
                cursor.messageCode = 0
                val block = CharArray(2)
                // Each pass handles two chars and reads index plus one, so the input must have an
                // even length.
                while (cursor.messageCode < chars.size) {
                    block[0] = chars[cursor.messageCode]
                    block[1] = chars[cursor.messageCode + 1]
                    // In each of the 16 rounds, block[1] is updated from block[0] first, then
                    // block[0] is updated from that new value. sum starts at 58224 and falls by
                    // 40503 per round.
                    var sum = 58224
                    for (i in 0 until 16) {
                        val high = block[1]
                        val low = block[0]
                        val next = WeldariaDeviceManager.decryptStep(
                            high,
                            (low.code + sum) xor ((low.code shl 4) + (key0.code.toLong() xor 0x604feeac9d84220aL).toInt().toChar().code),
                            low.code ushr 5,
                            key1
                        )
                        block[1] = next
                        block[0] = WeldariaDeviceManager.decryptStep(
                            block[0],
                            (next.code + sum) xor ((next.code shl 4) + (key2.code.toLong() xor 0x604feeac9d84220aL).toInt().toChar().code),
                            next.code ushr 5,
                            key3
                        )
                        sum -= 40503
                    }
                    decoded[cursor.messageCode] = block[0]
                    decoded[cursor.messageCode + 1] = block[1]
                    InternalReaderinitReader1.advance(cursor, cursor)
                }
                // Only the first offset chars are kept. An offset larger than the input length
                // makes the String constructor throw.
                return String(decoded, 0, offset)
            }
        }
    }
}
