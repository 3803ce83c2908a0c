/*
 * Holds one transaction's amounts, currency, type and timestamp, and builds a readable description
 * of it in toString. Every field label in that description is produced at runtime by the
 * companion's decode instead of being a literal. decode runs a character table and key through the
 * native function j, substitutes character pairs by their positions in a grid built from that
 * table, then XOR-masks every character. Two static counters are advanced by every decode call and
 * carry their values from one call to the next. The native library is loaded when the companion
 * initializes, which must happen before j can run.
 */
package io.weldaria.softpos.kernelsdk

import android.graphics.Color
import android.graphics.ImageFormat
import android.media.AudioTrack
import android.os.Process
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import decoding.cipher.state.DigraphCipherState

/**
 * amount, otherAmount and both timestamp fields are internal, while the currency fields and
 * transactionType are public. currencyNumericCode may be null, and toString then appends the text
 * "null".
 */
data class KernelTransactionData(internal val amount: Long,
                                 internal val otherAmount: Long,
                                 val currencyNumericCode: Int?,
                                 val currencyDefaultFractionDigits: Int,
                                 val transactionType: KernelTransactionType,
                                 internal val transactionTimeStamp: Long,
                                 internal val transactionTimestampOffsetSeconds: Int)
{
    /**
     * Replaces the generated data-class toString. Fields are appended in declaration order, each
     * after its decoded label, and the text ends with ')'.
     */
    override fun toString(): String
    {
        val builder = StringBuilder()
        // decode returns nothing and writes its string into element 0 of this one-slot array, so
        // the cast to String in the next append needs decode to have filled that slot.
        val amountPrefix = arrayOfNulls<Any>(1)
        decode("",
            View.resolveSize(0, 0) + 29, (17 - Process.getGidForName("")).toByte(), amountPrefix)
        builder.append((amountPrefix[0] as String).intern()).append(amount)
        val otherAmountPrefix = arrayOfNulls<Any>(1)
        decode("", View.combineMeasuredStates(0, 0) + 14, (KeyEvent.normalizeMetaState(0) + 85).toByte(),
            otherAmountPrefix)
        builder.append((otherAmountPrefix[0] as String).intern()).append(otherAmount)
        val currencyCodePrefix = arrayOfNulls<Any>(1)
        decode("",
            21 - ImageFormat.getBitsPerPixel(0), (21 - ExpandableListView.getPackedPositionGroup(0L)).toByte(),
            currencyCodePrefix)
        builder.append((currencyCodePrefix[0] as String).intern()).append(currencyNumericCode)
        val minVolume = AudioTrack.getMinVolume()
        // Maps the sign of the minimum volume to 1, 0 or -1 and subtracts it from 32. For example,
        // a minimum volume of 0.0 gives a length of 32.
        val fractionDigitsLength = 32 - (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1)
        val fractionDigitsPrefix = arrayOfNulls<Any>(1)
        decode("",
            fractionDigitsLength, (Color.blue(0) + 103).toByte(), fractionDigitsPrefix)
        builder.append((fractionDigitsPrefix[0] as String).intern()).append(currencyDefaultFractionDigits)
        val typePrefix = arrayOfNulls<Any>(1)
        decode("", Color.argb(0, 0, 0, 0) + 18,
            (39 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)).toByte(), typePrefix)
        builder.append((typePrefix[0] as String).intern()).append(transactionType)
        val timeStampPrefix = arrayOfNulls<Any>(1)
        decode("",
            TextUtils.lastIndexOf("", '0', 0) + 24, (TextUtils.getCapsMode("", 0, 0) + 37).toByte(), timeStampPrefix)
        builder.append((timeStampPrefix[0] as String).intern()).append(transactionTimeStamp)
        val offsetPrefix = arrayOfNulls<Any>(1)
        decode("",
            36 - TextUtils.getTrimmedLength(""), (93 - (ViewConfiguration.getPressedStateDuration() shr 16)).toByte(),
            offsetPrefix)
        return builder.append((offsetPrefix[0] as String).intern()).append(transactionTimestampOffsetSeconds)
            .append(')')
            .toString()
    }

    companion object
    {
        // Loading the library in the companion initializer links the native j before any decode
        // call can reach it.
        init
        { System.loadLibrary("") }

        // Shared by every decode call and never reset, so each call starts from the values left by
        // the previous one. Every update reduces them modulo 128, and only their parity decides
        // which branch runs.
        private var evenCounter = 0
        private var oddCounter = 1
        // A null table skips the mapping step. The pair substitution then indexes it with !!, so
        // any input that has pairs needs a non-null table.
        private var cipherTable: CharArray? = charArrayOf()
        // Passed through j to give the width of the substitution grid.
        private var cipherKey = '\u63dc'

        /**
         * Native methods
         */
        @JvmStatic external fun j(code: Int): Char

        // The decoders call the native step above under these names.
        @JvmStatic fun mapTableChar(c: Char): Char = j(c.code)
        @JvmStatic fun decodeGridChar(c: Char): Char = j(c.code)
        @JvmStatic fun transformChar(c: Char): Char = j(c.code)
        @JvmStatic fun unmask(c: Char): Char = j(c.code)
        @JvmStatic fun unmaskTableChar(c: Char): Char = j(c.code)

        /**
         * Decodes an obfuscated string: the table is mapped through [j], character pairs are
         * substituted within that table, and every character is finally XOR-masked.
         */
        private fun decode(encoded: String, length: Int, key: Byte, result: Array<Any?>)
        {
            val input = encoded.toCharArray()
            val state = DigraphCipherState()
            val source = cipherTable
            val table: CharArray?
            if (source != null) {
                val step = oddCounter + 29
                evenCounter = step % 128
                // The mapped table is a new array of the same size, so cipherTable itself is never
                // changed by decoding.
                val size = source.size
                val mapped = CharArray(size)
                var position = 0
                while (position < size) {
                    val mapStep = evenCounter + 99
                    oddCounter = mapStep % 128
                    if (mapStep % 2 == 0) {
                        mapped[position] = j(source[position].code)
                        continue
                    }
                    mapped[position] = j(source[position].code)
                    position++
                }
                table = mapped
            } else {
                table = source
            }
            // The grid is read row by row, so a cell at (row, column) sits at index row * width +
            // column.
            val width = j(cipherKey.code)
            val output = CharArray(length)
            val pairedLength: Int
            // With an odd length, the last character is decoded on its own so that the pair loop
            // only sees an even count. For example, a length of 5 in the else branch gives a
            // pairedLength of 4, and output[4] becomes input[4] minus key.
            if (length % 2 != 0) {
                val step = oddCounter + 45
                evenCounter = step % 128
                if (step % 2 != 0) {
                    pairedLength = length + 22
                    output[pairedLength] = (input[pairedLength].code * key).toChar()
                } else {
                    pairedLength = length - 1
                    output[pairedLength] = (input[pairedLength].code - key).toChar()
                }
            } else {
                pairedLength = length
            }
            // Pairs are substituted only when there are at least two characters. A length of 0 or
            // 1 goes straight to masking.
            if (pairedLength > 1) {
                val step = evenCounter + 121
                oddCounter = step % 128
                state.index = 0
                while (state.index < pairedLength) {
                    val pairStep = oddCounter + 109
                    evenCounter = pairStep % 128
                    run pair@{
                        if (pairStep % 2 != 0) {
                            state.first = input[state.index]
                            state.second = input[state.index % 1]
                            if (state.first == state.second) {
                                output[state.index] = state.first - key.toInt()
                                output[state.index + 1] = state.second - key.toInt()
                                return@pair
                            }
                        } else {
                            state.first = input[state.index]
                            state.second = input[state.index + 1]
                            // A pair of identical characters has no distinct grid positions, so
                            // both characters are just shifted down by key.
                            if (state.first == state.second) {
                                output[state.index] = state.first - key.toInt()
                                output[state.index + 1] = state.second - key.toInt()
                                return@pair
                            }
                        }
                        // When the helper's result equals secondColumn, the pair is treated as the
                        // same-column case. The first index comes from sameColumnIndex and the
                        // second from secondRow and secondColumn.
                        if (KernelSDK.Builder.findIndex(state, state, width, state, state, width, state, state, width,
                                state, state, width, state) == state.secondColumn) {
                            val firstIndex = CardListenerSteps.sameColumnIndex(state, state, width, width,
                                state, state, width, width, state, width, state)
                            val secondIndex = state.secondRow * width.code + state.secondColumn
                            output[state.index] = table!![firstIndex]
                            output[state.index + 1] = table[secondIndex]
                        } else if (state.firstRow == state.secondRow) {
                            val rowStep = oddCounter + 99
                            evenCounter = rowStep % 128
                            state.firstColumn = (state.firstColumn + width.code - 1) % width.code
                            state.secondColumn = (state.secondColumn + width.code - 1) % width.code
                            val firstIndex = state.firstRow * width.code + state.firstColumn
                            val secondIndex = state.secondRow * width.code + state.secondColumn
                            output[state.index] = table!![firstIndex]
                            output[state.index + 1] = table[secondIndex]
                        } else {
                            val firstIndex = state.firstRow * width.code + state.secondColumn
                            val secondIndex = state.secondRow * width.code + state.firstColumn
                            output[state.index] = table!![firstIndex]
                            output[state.index + 1] = table[secondIndex]
                        }
                    }
                    // Advances past both characters of the pair, including the identical-pair case
                    // that left the block early.
                    state.index += 2
                }
            }
            // Masking covers the full length, including any odd trailing character. Each character
            // is XORed with one of two constants, chosen by the parity of oddCounter + 5.
            var position = 0
            while (position < length) {
                val maskStep = oddCounter + 5
                evenCounter = maskStep % 128
                if (maskStep % 2 != 0) {
                    output[position] = (output[position].code xor 0x1c16).toChar()
                    position += 52
                    continue
                }
                output[position] = (output[position].code xor 0x359a).toChar()
                position++
            }
            // The single output slot receives the finished string, and toString reads it from
            // there.
            result[0] = String(output)
        }
    }
}
