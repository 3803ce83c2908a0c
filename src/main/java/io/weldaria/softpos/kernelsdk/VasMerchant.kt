/*
 * VasMerchant holds three optional merchant fields and builds its text form from labels it
 * rebuilds at runtime instead of storing them as literals. toString calls the private decode three
 * times, and each call writes one label into a one-slot array. decode takes a slice of the
 * companion's key table, unmasks each char, then may chain each char with the one before it,
 * rotate, reverse and shift the slice. The companion's init loads the native library that backs u
 * and fills keyChars, so both must be ready before any decode runs.
 */
package io.weldaria.softpos.kernelsdk

import strings.runtime.state.DecodeCursor
import io.weldaria.spin.TransactionSequenceCounter

data class VasMerchant(
    val merchant_hash: String? = null,
    val merchant_url: String? = null,
    val merchant_id: String? = null,
) {
    override fun toString(): String {
        val prefix = arrayOfNulls<Any>(1); decode(intArrayOf(), "", false, prefix)
        val urlLabel = arrayOfNulls<Any>(1); decode(intArrayOf(), "", false, urlLabel)
        val idLabel = arrayOfNulls<Any>(1); decode(intArrayOf(), "", true, idLabel)

        // Labels alternate with the fields, and a null field prints as "null" through Kotlin
        // string templates.
        return "${(prefix[0] as String).intern()}${merchant_hash}${(urlLabel[0] as String).intern()}${merchant_url}${(idLabel[0] as String).intern()}${merchant_id})"
    }

    companion object {
        /**
         * Unmasked copy made on every decode call; decode only reads it.
         */
        private var keyChars = CharArray(0)

        init {
            System.loadLibrary("")
            keyChars = charArrayOf()
        }

        @JvmStatic
        external fun u(input: Int, previous: Int): Char

        // The decoders call the native step above under these names.
        @JvmStatic fun blendWithPrevious(input: Char, previous: Char): Char = u(input.code, previous.code)
        @JvmStatic fun mixBackward(input: Char, previous: Char): Char = u(input.code, previous.code)
        @JvmStatic fun decodeChar(input: Char, previous: Char): Char = u(input.code, previous.code)
        @JvmStatic fun decodePlainChar(input: Char, previous: Char): Char = u(input.code, previous.code)
        @JvmStatic fun mergeChar(input: Char, previous: Char): Char = u(input.code, previous.code)
        @JvmStatic fun mixChar(input: Char, previous: Char): Char = u(input.code, previous.code)
        @JvmStatic fun mixChars(input: Char, previous: Char): Char = u(input.code, previous.code)
        @JvmStatic fun plainStep(input: Char, previous: Char): Char = u(input.code, previous.code)
        @JvmStatic fun unchainChar(input: Char, previous: Char): Char = u(input.code, previous.code)

        // Rebuilds a string from a slice of the key table; the result is stored in out[0]
        private fun decode(params: IntArray, mask: String?, reverse: Boolean, out: Array<Any?>) {
            val maskBytes = mask?.toByteArray(charset(""))
            val cursor = DecodeCursor()
            // Each params array packs the slice start, slice length, code shift and left-rotation
            // count.
            val offset = params[0]; val length = params[1]; val shift = params[2]; val rotation = params[3]

            val key = keyChars.map { TransactionSequenceCounter.unmaskKeyChar(it) }.toCharArray()
            var chars = CharArray(length)
            System.arraycopy(key, offset, chars, 0, length)

            if (maskBytes != null) {
                val mixed = CharArray(length)
                cursor.messageTypeIndex = 0
                var previous = 0.toChar()
                // The loop ends only once advanceCursor has moved messageTypeIndex up to length.
                while (cursor.messageTypeIndex < length) {
                    val i = cursor.messageTypeIndex
                    // previous is the last output char, not the input char, so each result depends
                    // on all earlier results.
                    mixed[i] = if (maskBytes[i].toInt() == 1) KernelState.PinRequested.combineChar(chars[i], previous) else u(chars[i].code, previous.code)
                    previous = mixed[i]
                    KernelState.PinRequested.advanceCursor(cursor, cursor)
                }
                chars = mixed
            }

            // Rotates left: with length 5 and rotation 2, "abcde" becomes "cdeab".
            if (rotation > 0) {
                val copy = CharArray(length)
                System.arraycopy(chars, 0, copy, 0, length)
                System.arraycopy(copy, 0, chars, length - rotation, rotation)
                System.arraycopy(copy, rotation, chars, 0, length - rotation)
            }

            // Reversal follows rotation, so swapping these two steps gives a different string.
            if (reverse) { chars = chars.reversedArray() }

            if (shift > 0) {
                cursor.messageTypeIndex = 0
                while (cursor.messageTypeIndex < length) {
                    val i = cursor.messageTypeIndex
                    // For example, 'e' (101) with shift 2 becomes 'c' (99).
                    chars[i] = (chars[i].code - shift).toChar()
                    cursor.messageTypeIndex++
                }
            }
            out[0] = String(chars)
        }
    }
}
