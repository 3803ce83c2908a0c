/*
 * Holds a reader's currency settings (numeric code, optional default fraction digits) and its list
 * of scheme configs, with hand-written equals, hashCode and toString in place of the generated
 * ones. toString gets three label strings from decodeString, which runs the encoded text through
 * CipherState.permuteChars and then restores each character through two methods found via
 * MethodRegistry. decodeName supplies the member names for those lookups. The companion's table
 * and counters are shared by every instance, and equals, hashCode and toString update the counters
 * as they run.
 */
package io.weldaria.softpos.library

import android.graphics.Color
import android.media.AudioTrack
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import io.weldaria.softpos.reader.obf.cipher.CipherState
import io.weldaria.softpos.reader.obf.lookup.MethodRegistry
import java.lang.reflect.Method

/**
 * currencyDefaultFractionDigits may be null; the methods below treat null as a value of its own,
 * equal only to another null.
 */
data class ReaderConfig(
    val currencyNumericCode: Int,
    val currencyDefaultFractionDigits: Int?,
    val schemes: List<SchemeConfig>,
) {
    companion object {
        /**
         * initStatics replaces this with an empty array, so after class setup decodeName sees a
         * non-null table.
         */
        private var stringTable: ByteArray? = null
        private var tableSize: Int = 80
        /**
         * Initializers run in textual order, so initStatics runs before decodeBase, the counters
         * and cipherKey below are assigned; it must not rely on them.
         */
        init {
            initStatics()
        }
    

        private var decodeBase: Int = 0
        private var decodeCounter: Int = 1
        private var primaryCounter: Int = 0
        private var secondaryCounter: Int = 1
        private var cipherKey: Long = -7345559639500362305L
    
    
        // Decrypts an encoded string; each character is restored through reflectively resolved helpers.
        private fun decodeString(encoded: String, startIdx: Int, out: Array<Any?>) {
            // With decodeBase at 0 (no shown line changes it), seed is 43, which is odd, so no
            // exception is thrown and decodeCounter becomes 43.
            val seed = decodeBase + 43
            decodeCounter = seed % 128
            if (seed % 2 == 0) {
                throw NullPointerException()
            }
            val chars = encoded.toCharArray()
            val state = CipherState()
            // The key is XORed with a fixed mask before permuting, and the permuted array still
            // carries four leading characters that act as the XOR partners.
            val decoded = CipherState.permuteChars(cipherKey xor 0xe3bb8f72a7377fffuL.toLong(), chars, startIdx)
            state.permuteMode = 4
            // The loop body never increments permuteMode itself; the reflectively found advance
            // method, handed the state twice, must move it forward or the loop does not end.
            while (state.permuteMode < decoded.size) {
                state.permutedCount = state.permuteMode - 4
                val originalIndex = state.permuteMode
                // Each position from 4 on is XORed with one of the first four characters; for
                // example, position 6 pairs with 6 % 4 = 2 and gets count 6 - 4 = 2.
                val xorResult = (decoded[state.permuteMode].toInt() xor decoded[state.permuteMode % 4].toInt()).toLong()
                val currentCount = state.permutedCount.toLong()
                val currentKey = cipherKey
                try {
                    val charMethod = MethodRegistry.cachedMethod(949547021) ?: MethodRegistry.findMethod(
                        Char(33705 - TextUtils.lastIndexOf("", '0', 0)),
                        (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 39,
                        (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 797,
                        474278184, false, decodeName(-1, 1, 0),
                        arrayOf<Class<*>>(Long::class.java, Long::class.java, Long::class.java))
                    // The helper is invoked as a static method (null receiver) and its result is
                    // cast to Char, so it must return a Char.
                    decoded[originalIndex] = (charMethod as Method).invoke(null, xorResult, currentCount, currentKey) as Char
                    val arguments = arrayOf<Any>(state, state)
                    val complexValue = TypedValue.complexToFloat(0)
                    val advanceMethod = MethodRegistry.cachedMethod(1538210308) ?: MethodRegistry.findMethod(
                        Char(57669 - View.MeasureSpec.makeMeasureSpec(0, 0)),
                        (ViewConfiguration.getFadingEdgeLength() shr 16) + 61,
                        (if (complexValue > 0.0f) 1 else if (complexValue == 0.0f) 0 else -1) + 2706,
                        2138252065, false, decodeName(-1, 0, 0),
                        arrayOf<Class<*>>(Any::class.java, Any::class.java))
                    (advanceMethod as Method).invoke(null, *arguments)
                    decodeCounter = (decodeBase + 11) % 128
                } catch (th: Throwable) {
                    // Reflective calls wrap failures, so the underlying cause is rethrown when
                    // there is one, letting callers see the real exception.
                    throw (th.cause ?: th)
                }
            }
            // The four partner characters are dropped, leaving only the restored text.
            out[0] = String(decoded.copyOfRange(4, decoded.size))
        }

        // Builds a reflective member name from the byte table.
        private fun decodeName(offset: Int, seed: Int, length: Int): String {
            var value = 122 - seed * 55
            val span = length * 3
            val table = stringTable
            var tableIndex = offset + 4
            // Both calls pass length 0, giving span 0 and last 0, so the array holds one byte; the
            // loop writes value and returns on its first pass without reading the table.
            val bytes = ByteArray(1 - span)
            val last = 0 - span
            var index = 0
            if (table == null) {
                value += -last
            }
            while (true) {
                bytes[index] = value.toByte()
                val next = index + 1
                if (index == last) {
                    // Masking with 0xff maps each byte to a char from 0 to 255, so negative bytes
                    // do not sign-extend.
                    return String(CharArray(bytes.size) { Char(bytes[it].toInt() and 0xff) })
                }
                tableIndex++
                value += -table!![tableIndex]
                index = next
            }
        }

        @JvmStatic
        private fun initStatics() {
            stringTable = byteArrayOf()
            tableSize = 80
        }
    }

    override fun equals(other: Any?): Boolean {
        // The counters change in passing; the result depends only on identity, type and the three
        // fields.
        primaryCounter = (secondaryCounter + 113) % 128
        if (this === other) return true
        if (other !is ReaderConfig) {
            secondaryCounter = (primaryCounter + 105) % 128
            return false
        }

        if (currencyNumericCode != other.currencyNumericCode) {
            return false
        }
        if (currencyDefaultFractionDigits != other.currencyDefaultFractionDigits) {
            primaryCounter = (secondaryCounter + 121) % 128
            return false
        }

        // List equality compares schemes element by element in order, so the same schemes in a
        // different order are not equal.
        return schemes == other.schemes
    }

    override fun hashCode(): Int {
        var result = currencyNumericCode
        // Null digits hash to 0. For example, code 5, digits 2 and schemes hash h give (5 * 31 +
        // 2) * 31 + h = 4867 + h, matching equals field for field.
        result = 31 * result + if (currencyDefaultFractionDigits == null) {
            primaryCounter = (secondaryCounter + 21) % 128
            0
        }
        else currencyDefaultFractionDigits.hashCode()
        result = 31 * result + schemes.hashCode()
        primaryCounter = (secondaryCounter + 125) % 128
        return result
    }

    override fun toString(): String {
        val builder = StringBuilder()
        // Color.rgb(0, 0, 0) is 0xFF000000, which is -16777216 as an Int, so firstKey is 0.
        val firstKey = Color.rgb(0, 0, 0) + 16777216
        val first = arrayOfNulls<Any>(1)
        decodeString("", firstKey, first)
        val afterCode = builder.append((first[0] as String).intern()).append(currencyNumericCode)
        val maxVolume = AudioTrack.getMaxVolume()
        // A positive max volume gives a sign of 1 and a key of 0; a zero volume would give 1.
        val secondKey = 1 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1)
        val second = arrayOfNulls<Any>(1)
        decodeString("", secondKey, second)
        val afterDigits = afterCode.append((second[0] as String).intern()).append(currencyDefaultFractionDigits)
        val thirdKey = KeyEvent.getModifierMetaStateMask().toByte() + 1
        val third = arrayOfNulls<Any>(1)
        decodeString("", thirdKey, third)
        // The closing parenthesis is appended literally after the schemes list's own text.
        val result = afterDigits.append((third[0] as String).intern()).append(schemes).append(')').toString()
        primaryCounter = (secondaryCounter + 91) % 128
        return result
    }
}
