/*
 * Decides whether the device and its build look genuine by comparing Build.MODEL, MANUFACTURER,
 * BRAND and DEVICE against names that are rebuilt at run time. Each public check hands off to a
 * private routine that gets every candidate name from decodeChars or decryptChars, then tests it
 * against the build values. decodeChars transforms a given string, while decryptChars reads the
 * shared key tables. Both return their result through a one-slot array, and callers intern it
 * before comparing.
 */
@file:JvmName("WeldariaDeviceManagerKt")

package io.weldaria.softpos.kernelsdk.nfc

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import decoder.shared.state.DeclinedOutcome
import decoder.shared.state.NfcCommunicationRunner

import io.weldaria.softpos.kernelsdk.CharCipher
import io.weldaria.softpos.kernelsdk.ConfigStepper
import io.weldaria.softpos.kernelsdk.mapIndex
import io.weldaria.softpos.kernelsdk.nfc.devices.ChunkAppender
import io.weldaria.softpos.kernelsdk.utils.KernelError

/**
 * Public hardware check: true as soon as any one candidate name matches.
 */
fun isDeviceGenuine(): Boolean {
    return isHardwareGenuine()
}

/**
 * Public build check: needs both a model match and a vendor match.
 */
fun isRuntimeGenuine(): Boolean {
    return isBuildGenuine()
}

/**
 * Passed to ChunkAppender.appendChunk as the base when decryptChars builds its first char.
 */
private val baseKey = 336468132

/**
 * Key that CharCipher.mixChar applies to every char in decodeChars.
 */
private val shiftKey = 1954096773

/**
 * Used by mapIndex to resolve a string's length, and added to a table entry when the length is
 * read from the table instead.
 */
private val keyMask = 1778631731

/**
 * Byte key table: when it is non-null, decryptChars reads from it instead of encodedKeyShorts.
 */
private var encodedKeyBytes: ByteArray? = byteArrayOf()

/**
 * Short key table, read only when encodedKeyBytes is null.
 */
private var encodedKeyShorts: ShortArray? = null

/**
 * After unmasking with xorMask, it is added to every cursor position in decryptChars.
 */
private val keyOffset = -2058118225

/**
 * Every table entry, and keyOffset and keyMask, are XORed with this mask before use.
 */
private val xorMask = 0xF71ADFEF6A03C44EuL.toLong()

/**
 * Rebuilds a hidden string: shifts and mixes every char, rotates the result
 * left by [offset] and optionally reverses it. The result is put into [outBox].
 */
private fun decodeChars(
    offset: Int,
    length: Int,
    encoded: String?,
    reverse: Boolean,
    charShift: Int,
    outBox: Array<Any?>
) {
    val chars = encoded?.toCharArray()
    // DeclinedOutcome holds the loop state (index, current, shift), and ConfigStepper.advance is
    // the only step that moves index inside these loops.
    val state = DeclinedOutcome()
    val rawChars = CharArray(length)
    state.index = 0
    while (state.index < length) {
        state.current = chars!![state.index]
        // Each char is first raised by charShift and then passed through CharCipher.mixChar with
        // shiftKey.
        rawChars[state.index] = state.current + charShift
        val idx = state.index
        rawChars[idx] = CharCipher.mixChar(rawChars[idx], shiftKey)
        ConfigStepper.advance(state, state)
    }

    // Left rotation by offset, which must not exceed length or arraycopy throws. For example,
    // length 5, offset 2 and "abcde" give "cdeab".
    val normalized = if (offset > 0) {
        state.shift = offset
        val bak = CharArray(length)
        // The copy is needed because rotating in place would overwrite chars before they are
        // moved.
        System.arraycopy(rawChars, 0, bak, 0, length)

        System.arraycopy(bak, 0, rawChars, length - state.shift, state.shift)
        System.arraycopy(bak, state.shift, rawChars, 0, length - state.shift)

        rawChars
    } else {
        rawChars
    }

    // Reversal comes after rotation. For example, "cdeab" becomes "baedc".
    val final = if (reverse) {
        val rev = CharArray(length)
        state.index = 0
        while (state.index < length) {
            rev[state.index] = normalized[length - state.index - 1]
            ConfigStepper.advance(state, state)
        }
        rev
    } else {
        normalized
    }

    outBox[0] = String(final)
}

/**
 * Exact, case-sensitive equality with Build.MODEL.
 */
fun String.matchesBuildModel(): Boolean = Build.MODEL == this

/** True when the model matches one of the expected ones, or the maker, brand or device name contains an expected name. */
private fun isHardwareGenuine(): Boolean {
    // Every candidate's parameters are computed from platform calls and fixed constants, so they
    // depend on the values this device reports.
    val offsetA = 2 - (ViewConfiguration.getLongPressTimeout() shr 16)
    val lengthA = TextUtils.indexOf("", "") + 8
    val shiftA = ViewConfiguration.getGlobalActionKeyTimeout().compareTo(0L) + 202
    val outA = arrayOfNulls<Any>(1)
    decodeChars(offsetA, lengthA, "", false, shiftA, outA)

    // The candidates are tried in a nested chain: four model names (A to D) by equality, then
    // manufacturer, brand and device names. The first hit skips the rest and reaches the final
    // return true.
    if (!(outA[0] as String).intern().matchesBuildModel()) {
        val offsetB = (Process.myPid() shr 22) + 4
        val lengthB = 4 - View.MeasureSpec.getMode(0)
        val shiftB = (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 190
        val outB = arrayOfNulls<Any>(1)
        decodeChars(offsetB, lengthB, "", true, shiftB, outB)

        if (!(outB[0] as String).intern().matchesBuildModel()) {
            val keyC = ((ViewConfiguration.getWindowTouchSlop() shr 8) + 113).toByte()
            val addendC = (ViewConfiguration.getScrollBarSize() shr 8).toShort()
            val startC = View.MeasureSpec.getSize(0) + 279945247
            val seedC = -2114837650 - (ViewConfiguration.getDoubleTapTimeout() shr 16)
            val countC = TextUtils.lastIndexOf("", '0', 0, 0) - 120
            val outC = arrayOfNulls<Any>(1)
            // Model candidates C and D come from the key tables instead of decodeChars.
            decryptChars(keyC, addendC, startC, seedC, countC, outC)

            if (!(outC[0] as String).intern().matchesBuildModel()) {
                val keyD = (1 - ViewConfiguration.getZoomControlsTimeout().compareTo(0L)).toByte()
                val addendD = (ViewConfiguration.getScrollFriction().compareTo(0.0f) - 1).toShort()
                val startD = 279945250 - Color.alpha(0)
                val seedD = -2114837660 - (KeyEvent.getMaxKeyCode() shr 16)
                val countD = -122 - TextUtils.indexOf("", '0', 0)
                val outD = arrayOfNulls<Any>(1)
                decryptChars(keyD, addendD, startD, seedD, countD, outD)

                if (!(outD[0] as String).intern().matchesBuildModel()) {
                    // The vendor fields use a case-insensitive contains, so the expected name may
                    // appear anywhere in the field.
                    val manufacturerBuild = Build.MANUFACTURER
                    val keyE = ((ViewConfiguration.getScrollBarFadeDuration() shr 16) - 29).toByte()
                    val addendE = Drawable.resolveOpacity(0, 0).toShort()
                    val startE = (ViewConfiguration.getPressedStateDuration() shr 16) + 279945253
                    val seedE = -2114837627 - SystemClock.elapsedRealtimeNanos().compareTo(0L)
                    val countE = -117 - SystemClock.elapsedRealtime().compareTo(0L)
                    val outE = arrayOfNulls<Any>(1)
                    decryptChars(keyE, addendE, startE, seedE, countE, outE)

                    if (!manufacturerBuild.contains((outE[0] as String).intern(), true)) {
                        val brandBuild = Build.BRAND
                        val keyF = (-30 - MotionEvent.axisFromString("")).toByte()
                        val addendF = TextUtils.indexOf("", "").toShort()
                        val startF = 279945253 - (ViewConfiguration.getTouchSlop() shr 8)
                        val seedF = -2114837628 - Color.blue(0)
                        val countF = (ViewConfiguration.getKeyRepeatTimeout() shr 16) - 118
                        val outF = arrayOfNulls<Any>(1)
                        decryptChars(keyF, addendF, startF, seedF, countF, outF)

                        if (!brandBuild.contains((outF[0] as String).intern(), true)) {
                            val deviceBuild = Build.DEVICE
                            val keyG = (-29 - KeyEvent.keyCodeFromString("")).toByte()
                            val addendG = (ViewConfiguration.getPressedStateDuration() shr 16).toShort()
                            val startG = 279945253 - TypedValue.complexToFloat(0).compareTo(0.0f)
                            val seedG = -2114837629 - TextUtils.indexOf("", '0', 0, 0)
                            val countG = -118 - (ViewConfiguration.getScrollBarFadeDuration() shr 16)
                            val outG = arrayOfNulls<Any>(1)
                            decryptChars(keyG, addendG, startG, seedG, countG, outG)

                            if (!deviceBuild.contains((outG[0] as String).intern(), true)) {
                                // Reached only when all seven candidates have missed.
                                return false
                            }
                        }
                    }
                }
            }
        }
    }

    return true
}

/** True when the model matches one of the expected ones and the maker or brand contains an expected name. */
private fun isBuildGenuine(): Boolean {
    val keyA = ((ViewConfiguration.getMinimumFlingVelocity() shr 16) + 115).toByte()
    val addendA = View.combineMeasuredStates(0, 0).toShort()
    val startA = 279945259 + Color.alpha(0)
    val seedA = TextUtils.lastIndexOf("", '0') - 2114837625
    val countA = TextUtils.indexOf("", "", 0) - 122
    val outA = arrayOfNulls<Any>(1)
    decryptChars(keyA, addendA, startA, seedA, countA, outA)

    // Model candidates A, B and C are tried in order, and the first equality stops the search.
    val modelMatched = if (!(outA[0] as String).intern().matchesBuildModel()) {
        val offsetB = (Process.myTid() shr 22) + 3
        val lengthB = (KeyEvent.getMaxKeyCode() shr 16) + 3
        val shiftB = ((Process.getThreadPriority(0) + 20) shr 6) + 191
        val outB = arrayOfNulls<Any>(1)
        decodeChars(offsetB, lengthB, "", true, shiftB, outB)

        if (!(outB[0] as String).intern().matchesBuildModel()) {
            val keyC = (KeyEvent.getDeadChar(0, 0) + 39).toByte()
            val addendC = (TextUtils.lastIndexOf("", '0') + 1).toShort()
            val startC = SystemClock.uptimeMillis().compareTo(0L) + 279945260
            val seedC = -2114837658 - (ViewConfiguration.getPressedStateDuration() shr 16)
            val countC = -123 - (ViewConfiguration.getScrollDefaultDelay() shr 16)
            val outC = arrayOfNulls<Any>(1)
            decryptChars(keyC, addendC, startC, seedC, countC, outC)

            (outC[0] as String).intern().matchesBuildModel()
        } else {
            true
        }
    } else {
        true
    }

    // The vendor check runs whatever the model result was. The brand is decoded and tested only
    // when the manufacturer misses.
    val manufacturerBuild = Build.MANUFACTURER
    val offsetD = TypedValue.complexToFraction(0, 0.0f, 0.0f).compareTo(0.0f) + 4
    val lengthD = ExpandableListView.getPackedPositionChild(0L) + 6
    val shiftD = 242 - (ViewConfiguration.getPressedStateDuration() shr 16)
    val outD = arrayOfNulls<Any>(1)
    decodeChars(offsetD, lengthD, "", false, shiftD, outD)

    val vendorMatched = if (!manufacturerBuild.contains((outD[0] as String).intern(), true)) {
        val brandBuild = Build.BRAND
        val offsetE = 5 - SystemClock.elapsedRealtime().compareTo(0L)
        val lengthE = AndroidCharacter.getMirror('0').code - 43
        val shiftE = ViewConfiguration.getScrollFriction().compareTo(0.0f) + 241
        val outE = arrayOfNulls<Any>(1)
        decodeChars(offsetE, lengthE, "", false, shiftE, outE)

        brandBuild.contains((outE[0] as String).intern(), true)
    } else {
        true
    }

    // Unlike isHardwareGenuine, both a model match and a vendor match are required.
    return modelMatched && vendorMatched
}

/**
 * Rebuilds a hidden string from the key tables: every char after the first
 * is derived from the previous one. The result is put into [outBox].
 */
private fun decryptChars(
    xorKey: Byte,
    addend: Short,
    startIndex: Int,
    seed: Int,
    countKey: Int,
    outBox: Array<Any?>
) {
    // runner carries cursor, index, current and previous across the char loop.
    val runner = NfcCommunicationRunner()
    val sb = StringBuilder()

    // A result of -1 from mapIndex means the length is not known here and must be read from a key
    // table.
    var count = mapIndex(countKey, keyMask)
    val missing = count == -1
    if (missing) {
        var keyBytes = encodedKeyBytes
        if (keyBytes != null) {
            val length = keyBytes.size
            val decoded = ByteArray(length)
            for (i in 0 until length) {
                decoded[i] = KernelError.decodeByte(keyBytes[i])
            }
            keyBytes = decoded
        }
        // The length entry at startIndex is unmasked with xorMask, added to the unmasked keyMask,
        // and truncated to the table's element width.
        count = if (keyBytes != null) {
            ((encodedKeyBytes!![mapIndex(startIndex, keyOffset)].toLong() xor xorMask).toInt().toByte() +
                (keyMask.toLong() xor xorMask).toInt()).toByte().toInt()
        } else {
            ((encodedKeyShorts!![(keyOffset.toLong() xor xorMask).toInt() + startIndex].toLong() xor xorMask).toInt().toShort() +
                (keyMask.toLong() xor xorMask).toInt()).toShort().toInt()
        }
    }
    // A count of zero or less leaves sb empty, so an empty string is returned.
    if (count > 0) {
        // The cursor starts at the high end of this string's run of entries, then moves down one
        // entry per char.
        var cursor = startIndex + count - 2 + (keyOffset.toLong() xor xorMask).toInt()
        // When the length came from the table, the run sits one entry higher.
        if (missing) cursor++
        runner.cursor = cursor
        (ChunkAppender.appendChunk(runner, seed, baseKey, sb) as StringBuilder).append(runner.current)
        runner.previous = runner.current

        var keyBytes = encodedKeyBytes
        if (keyBytes != null) {
            val length = keyBytes.size
            val out = ByteArray(length)
            var i = 0
            while (i < length) {
                out[i] = (keyBytes[i].toLong() xor xorMask).toInt().toByte()
                i++
            }
            keyBytes = out
        }
        val fromBytes = keyBytes != null

        // Appends count minus 1 further chars. Each is the previous char's code plus ((entry +
        // addend), truncated, XOR xorKey). For example, previous 'A' (65), unmasked entry 3,
        // addend 0 and xorKey 1 give 65 + 2, which is 'C'.
        runner.index = 1
        while (runner.index < count) {
            if (fromBytes) {
                // Post-decrement reads entries from high to low index.
                val value = (encodedKeyBytes!![runner.cursor--].toLong() xor xorMask).toInt().toByte()
                runner.current = (runner.previous.code + ((value + addend).toByte().toInt() xor xorKey.toInt())).toChar()
            } else {
                val value = (encodedKeyShorts!![runner.cursor--].toLong() xor xorMask).toInt().toShort()
                runner.current = (runner.previous.code + ((value + addend).toShort().toInt() xor xorKey.toInt())).toChar()
            }
            sb.append(runner.current)
            runner.previous = runner.current
            runner.index++
        }
    }

    // The string is written to slot 0, and callers cast it to String.
    outBox[0] = sb.toString()
}
