/*
 * Holds up to twelve nullable Int readings with value-based equality and hashing, plus a text form
 * whose labels are not stored as plain literals but rebuilt at run time. Each toString step calls
 * either decodeMixed or decodeShifted, which write the label into a one-element out array, then
 * appends that label and the matching field. The companion fills its keys and the encodedChars
 * table through ctx before it loads the native library that provides x. Both decoders depend on
 * external stepping calls (x and ConfigStepper.advance) to move their loop index forward.
 */
package io.weldaria.softpos.kernelsdk.utils

import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Process
import android.telephony.cdma.CdmaCellLocation
import android.text.AndroidCharacter
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import cipher.loop.state.CharLoopState
import cipher.loop.state.LoopCounter

import io.weldaria.softpos.kernelsdk.CharCipher
import io.weldaria.softpos.kernelsdk.ConfigStepper
import io.weldaria.softpos.kernelsdk.WordTransform
import io.weldaria.spin.rand.Cipher

/**
 * Only firstValue, thirdValue and tenthValue are read-only; the other nine are public mutable
 * fields, so equals and hashCode can change after construction, and an instance should not be
 * mutated while it is a key in a hash-based collection.
 */
class CellSignal(
    val firstValue: Int? = null,
    @JvmField var secondValue: Int? = null,
    val thirdValue: Int? = null,
    @JvmField var fourthValue: Int? = null,
    @JvmField var fifthValue: Int? = null,
    @JvmField var sixthValue: Int? = null,
    @JvmField var seventhValue: Int? = null,
    @JvmField var eighthValue: Int? = null,
    @JvmField var ninthValue: Int? = null,
    val tenthValue: Int? = null,
    @JvmField var eleventhValue: Int? = null,
    @JvmField var twelfthValue: Int? = null
    ) {
    /**
     * Builds an instance with every field null, the same state as calling the primary constructor
     * with all defaults.
     */
    constructor() : this(null, null, null, null, null, null, null, null, null, null, null, null)

    /**
     * Compares all twelve fields in declaration order and stops at the first mismatch; two nulls
     * count as equal, while null and 0 do not.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CellSignal) return false
        if (firstValue != other.firstValue) return false
        if (secondValue != other.secondValue) return false
        if (thirdValue != other.thirdValue) return false
        if (fourthValue != other.fourthValue) return false
        if (fifthValue != other.fifthValue) return false
        if (sixthValue != other.sixthValue) return false
        if (seventhValue != other.seventhValue) return false
        if (eighthValue != other.eighthValue) return false
        if (ninthValue != other.ninthValue) return false
        if (tenthValue != other.tenthValue) return false
        if (eleventhValue != other.eleventhValue) return false
        if (twelfthValue != other.twelfthValue) return false
        return true
    }

    /**
     * Folds the fields left to right as result * 31 + field hash, with null counting as 0; for
     * example, firstValue = 1 with all other fields null gives 31^11, which wraps in Int
     * arithmetic. This keeps the hash consistent with equals.
     */
    override fun hashCode(): Int {
        var result = firstValue?.hashCode() ?: 0
        result = result * 31 + (secondValue?.hashCode() ?: 0)
        result = result * 31 + (thirdValue?.hashCode() ?: 0)
        result = result * 31 + (fourthValue?.hashCode() ?: 0)
        result = result * 31 + (fifthValue?.hashCode() ?: 0)
        result = result * 31 + (sixthValue?.hashCode() ?: 0)
        result = result * 31 + (seventhValue?.hashCode() ?: 0)
        result = result * 31 + (eighthValue?.hashCode() ?: 0)
        result = result * 31 + (ninthValue?.hashCode() ?: 0)
        result = result * 31 + (tenthValue?.hashCode() ?: 0)
        result = result * 31 + (eleventhValue?.hashCode() ?: 0)
        result = result * 31 + (twelfthValue?.hashCode() ?: 0)
        return result
    }

    /**
     * Appends twelve decoded labels, each followed by its field's value, and appends null fields
     * as the text null; only the last field is followed by a closing parenthesis.
     */
    override fun toString(): String {
        val builder = StringBuilder()

        // Each decoder leaves its String in slot 0 of this array; the cast below fails if the
        // decoder did not write a String there.
        val out0 = arrayOfNulls<Any>(1)
        decodeShifted(
            1 - (ViewConfiguration.getWindowTouchSlop() shr 8),
            (ViewConfiguration.getScrollDefaultDelay() shr 16) + 16,
            "",
            false,
            (ViewConfiguration.getEdgeSlop() shr 16) + 273,
            out0
        )
        builder.append((out0[0] as String).intern()).append(firstValue)

        val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
        val timeout = ViewConfiguration.getGlobalActionKeyTimeout()
        val out1 = arrayOfNulls<Any>(1)
        decodeShifted(
            (ViewConfiguration.getKeyRepeatDelay() shr 16) + 6,
            (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1) + 7,
            "",
            true,
            262 - (if (timeout < 0L) -1 else if (timeout == 0L) 0 else 1),
            out1
        )
        builder.append((out1[0] as String).intern()).append(secondValue)

        val out2 = arrayOfNulls<Any>(1)
        decodeMixed(
            TextUtils.getCapsMode("", 0, 0),
            (45005 - Drawable.resolveOpacity(0, 0)).toChar(),
            (ViewConfiguration.getFadingEdgeLength() shr 16) + 7,
            out2
        )
        builder.append((out2[0] as String).intern()).append(thirdValue)

        val out3 = arrayOfNulls<Any>(1)
        decodeShifted(
            9 - KeyEvent.normalizeMetaState(0),
            Gravity.getAbsoluteGravity(0, 0) + 9,
            "",
            false,
            264 - Color.red(0),
            out3
        )
        builder.append((out3[0] as String).intern()).append(fourthValue)

        val out4 = arrayOfNulls<Any>(1)
        decodeMixed(
            (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 7,
            (ViewConfiguration.getMinimumFlingVelocity() shr 16).toChar(),
            9 - View.MeasureSpec.makeMeasureSpec(0, 0),
            out4
        )
        builder.append((out4[0] as String).intern()).append(fifthValue)

        val out5 = arrayOfNulls<Any>(1)
        decodeMixed(
            16 - TextUtils.getCapsMode("", 0, 0),
            (-1 - ImageFormat.getBitsPerPixel(0)).toChar(),
            57 - AndroidCharacter.getMirror('0').code,
            out5
        )
        builder.append((out5[0] as String).intern()).append(sixthValue)

        val length = PointF.length(0.0f, 0.0f)
        val out6 = arrayOfNulls<Any>(1)
        decodeMixed(
            (ViewConfiguration.getTouchSlop() shr 8) + 25,
            (if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1).toChar(),
            (Process.myPid() shr 22) + 6,
            out6
        )
        builder.append((out6[0] as String).intern()).append(seventhValue)

        val maxVolume = AudioTrack.getMaxVolume()
        val out7 = arrayOfNulls<Any>(1)
        decodeShifted(
            (ViewConfiguration.getKeyRepeatDelay() shr 16) + 2,
            (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) + 6,
            "",
            true,
            255 - TextUtils.indexOf("", '0', 0, 0),
            out7
        )
        builder.append((out7[0] as String).intern()).append(eighthValue)

        val out8 = arrayOfNulls<Any>(1)
        decodeMixed(
            TextUtils.lastIndexOf("", '0', 0, 0) + 32,
            (View.resolveSizeAndState(0, 0, 0) + 8123).toChar(),
            7 - View.MeasureSpec.getSize(0),
            out8
        )
        builder.append((out8[0] as String).intern()).append(ninthValue)

        val out9 = arrayOfNulls<Any>(1)
        decodeMixed(
            (Process.myTid() shr 22) + 38,
            View.getDefaultSize(0, 0).toChar(),
            (KeyEvent.getMaxKeyCode() shr 16) + 8,
            out9
        )
        builder.append((out9[0] as String).intern()).append(tenthValue)

        val out10 = arrayOfNulls<Any>(1)
        decodeMixed(
            46 - View.getDefaultSize(0, 0),
            (20273 - AndroidCharacter.getMirror('0').code).toChar(),
            11 - ExpandableListView.getPackedPositionType(0L),
            out10
        )
        builder.append((out10[0] as String).intern()).append(eleventhValue)

        val out11 = arrayOfNulls<Any>(1)
        decodeShifted(
            (ViewConfiguration.getJumpTapTimeout() shr 16) + 5,
            5 - TextUtils.lastIndexOf("", '0'),
            "",
            true,
            View.resolveSizeAndState(0, 0, 0) + 252,
            out11
        )
        builder.append((out11[0] as String).intern())
        builder.append(twelfthValue).append(')')
        return builder.toString()
    }

    /**
     * Initialisers run in textual order, so ctx sets the keys and table before loadLibrary runs,
     * and both happen before any decoder can use them.
     */
    companion object {
        /**
         * XOR-free per-char key that decodeShifted hands to CharCipher.transform.
         */
        private var charKey: Int = 0
        /**
         * Key that decodeMixed passes to Cipher.mix for every char.
         */
        private var mixKey: Long = 0L
        private lateinit var encodedChars: CharArray

        init {
            ctx()
        }

        init {
            System.loadLibrary("")
        }

        @JvmStatic
        private fun ctx() {
            charKey = 1954096816
            encodedChars = charArrayOf()
            mixKey = -4449225513031135735L
        }

        /**
         * Native step that both decoders use on their LoopCounter; its body is not in Kotlin, so
         * how far it moves the index is set on the native side.
         */
        @JvmStatic
        external fun x(target: Any?, source: Any?)

        // The decoders call the native step above under these names.
        @JvmStatic fun advance(target: Any?, source: Any?) = x(target, source)

        // Decodes `length` chars taken from `encodedChars` at `start`, mixing each with the key char.
        private fun decodeMixed(start: Int, key: Char, length: Int, out: Array<Any?>) {
            // The body never changes counter.index, so the loop ends only because x advances it;
            // if x does not advance the index, the loop never terminates.
            val counter = LoopCounter()
            val mixed = LongArray(length)
            counter.index = 0
            while (counter.index < length) {
                val index = counter.index
                // Reads encodedChars[start + index], so start + length must not exceed the table
                // size. Each char is mixed with its position, mixKey and the key char, so the same
                // encoded char decodes differently at different positions.
                mixed[index] = Cipher.mix(WordTransform.widen(encodedChars[start + index]), index, mixKey, key)
                x(counter, counter)
            }
            val chars = CharArray(length)
            counter.index = 0
            while (counter.index < length) {
                // toInt().toChar() keeps only the low 16 bits of each mixed Long.
                chars[counter.index] = mixed[counter.index].toInt().toChar()
                x(counter, counter)
            }
            out[0] = String(chars)
        }

        // Decodes a string by offsetting each char, then optionally rotating and reversing the result.
        private fun decodeShifted(
            rotation: Int,
            length: Int,
            encoded: String?,
            reverse: Boolean,
            offset: Int,
            out: Array<Any?>
        ) {
            // The non-null assertion below throws if encoded is null, and encoded must hold at
            // least length chars.
            val chars = encoded?.toCharArray()
            val state = CharLoopState()
            var result = CharArray(length)
            state.index = 0
            while (state.index < length) {
                state.current = chars!![state.index]
                // Adds offset to the char code first; the cipher step then works on the shifted
                // char.
                result[state.index] = state.current + offset
                val index = state.index
                result[index] = CharCipher.transform(result[index], charKey)
                // As in decodeMixed, only this external call moves state.index, so it controls
                // when the loop ends.
                ConfigStepper.advance(state, state)
            }
            // Rotates left by rotation, and rotation must not exceed length. For example, with
            // length 5, rotation 2 and chars abcde, copy[0..2) goes to result[3..5) and copy[2..5)
            // goes to result[0..3), giving cdeab. A rotation of zero or less leaves the order
            // unchanged.
            if (rotation > 0) {
                state.rotation = rotation
                val copy = CharArray(length)
                System.arraycopy(result, 0, copy, 0, length)
                System.arraycopy(copy, 0, result, length - state.rotation, state.rotation)
                System.arraycopy(copy, state.rotation, result, 0, length - state.rotation)
            }
            // Reversal happens after rotation, so cdeab from the example above becomes baedc.
            if (reverse) {
                val reversed = CharArray(length)
                state.index = 0
                while (state.index < length) {
                    reversed[state.index] = result[length - state.index - 1]
                    ConfigStepper.advance(state, state)
                }
                result = reversed
            }
            // The caller reads this String back from out[0] and interns it.
            out[0] = String(result)
        }
    }
}
