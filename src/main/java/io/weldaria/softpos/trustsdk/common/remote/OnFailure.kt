/*
 * Runs two fallback coroutines, each returning the constructor argument or an empty string for
 * null, and hands them, the argument and the current continuation to a race method found through
 * MethodResolver; runFailure yields that method's result, or null if the call throws. The
 * companion and OnFailureRace hold static helpers that rebuild member names from byte or char
 * tables and call them by reflection, either to set the AtomicBoolean flags SCM.setupFlag and
 * SCM.checkFlag or to pick helper methods. Every reflective call first asks MethodResolver.cached
 * under a fixed id and only builds the resolve arguments when that gives null. The counters and
 * tables these helpers read are static and shared by both objects.
 */
package io.weldaria.softpos.trustsdk.common.remote

import android.graphics.Color
import android.graphics.PointF
import android.media.AudioTrack
import android.telephony.cdma.CdmaCellLocation
import android.text.AndroidCharacter
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import io.weldaria.softpos.trustsdk.managers.SCM
import io.weldaria.softpos.trustsdk.obf.cipher.ImportKeyCallBack
import io.weldaria.softpos.trustsdk.obf.cipher.getSecurityOk
import io.weldaria.softpos.trustsdk.obf.resolver.MethodResolver
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Holds the value both fallbacks return; it is also the first argument passed to the race method.
 */
class OnFailure(
    private val argument: Any?
) {

    /**
     * Steps the shared counters, then opens a coroutineScope so both async fallbacks are its
     * children; the scope only returns once every child has finished or been cancelled.
     */
    suspend fun runFailure(): Any? {
        val step = counterA + 31
        counterB = step % 128
        if (step % 2 == 0) {
            val unreachable = 24 / 0
        }
        return coroutineScope { raceFallbacks() }
    }

    // Starts both fallbacks and hands them to the race function, which is resolved and called reflectively
    private suspend fun CoroutineScope.raceFallbacks(): Any? {
        // Both deferreds start at once in the enclosing scope and reach the race method as its
        // List argument, setNotBit first and onSuccess second.
        val deferreds = listOf(async { setNotBit(argument) }, async { onSuccess(argument) })
        val result = try {
            // suspendCoroutineUninterceptedOrReturn lets the reflective method either return a
            // value directly or return the suspension marker and resume the continuation later.
            suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                try {
                    // The slots must match the parameter types given to resolve below: the
                    // resolved class, then List, then Continuation.
                    val args = arrayOfNulls<Any>(3)
                    args[2] = continuation
                    args[1] = deferreds
                    args[0] = argument
                    // Cached lookup under a fixed id; the name decoding and class resolution below
                    // run only when this returns null.
                    var method: Any? = MethodResolver.cached(288637705)
                    if (method == null) {
                        val seed = (1229 - Color.blue(0)).toChar()
                        val offset = 9453 - TextUtils.lastIndexOf("", '0', 0, 0)
                        // PointF.length(0, 0) is 0, so count takes the middle branch and comes out
                        // as 50.
                        val length = PointF.length(0.0f, 0.0f)
                        val count = 50 - (if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1)
                        // One byte of OnFailureRace.methodNameTable serves as seed, start and size
                        // for decodeMethodName.
                        val nameSeed = OnFailureRace.methodNameTable!![2]
                        val nameSize = nameSeed
                        val name = arrayOfNulls<Any>(1)
                        OnFailureRace.decodeMethodName(nameSeed.toInt(), nameSize.toInt(), nameSize.toInt(), name)
                        // Resolves a static method whose parameters are the class from
                        // resolveClass, a List and a Continuation; resolveClass gets fixed
                        // constants adjusted by ViewConfiguration values shifted right by 8 or 16
                        // bits.
                        method = MethodResolver.resolve(
                            seed, offset, count, 1070002655, false, name[0] as String,
                            arrayOf<Class<*>>(
                                MethodResolver.resolveClass(
                                    ((ViewConfiguration.getScrollBarSize() shr 8) + 1229).toChar(),
                                    (ViewConfiguration.getJumpTapTimeout() shr 16) + 9454,
                                    50 - (ViewConfiguration.getKeyRepeatDelay() shr 16)
                                ) as Class<*>,
                                List::class.java,
                                Continuation::class.java
                            )
                        )
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    // Method.invoke wraps what the target throws in InvocationTargetException;
                    // rethrowing its cause surfaces the original exception, or the wrapper itself
                    // when it has no cause.
                    throw e.cause ?: e
                }
            }
        } catch (e: Throwable) {
            // Any failure of the race call, including a failed resolution, becomes null instead of
            // leaving runFailure.
            null
        }
        // Steps OnFailureRace's counters, not this class's own pair.
        val step = OnFailureRace.counterA + 1
        OnFailureRace.counterB = step % 128
        return result
    }

    /**
     * Returns the argument unchanged, substituting an empty string for null so the result is never
     * null.
     */
    private suspend fun setNotBit(argument: Any?): Any {
        return argument ?: ""
    }

    /**
     * Same as setNotBit: the argument, or an empty string for null.
     */
    private suspend fun onSuccess(argument: Any?): Any {
        return argument ?: ""
    }

    companion object {
        /**
         * Byte table read by decodeLookupName; every byte after the first is the previous one
         * minus the next entry here.
         */
        private var nameTable: ByteArray? = byteArrayOf()
        /**
         * Masked with 5 to give the seed byte passed to decodeLookupName when resolving the
         * per-char mapping method.
         */
        private var nameSeed: Int = 83
        private var cipherCounterA: Int = 0
        private var cipherCounterB: Int = 1
        private var counterA: Int = 0
        private var counterB: Int = 1
        /**
         * Passed with each shifted char to the resolved two-Int method that maps that char.
         */
        private var charKey: Int = -485471221

        /**
         * Rebuilds a method name and invokes it with true on SCM.setupFlag, looked up on
         * AtomicBoolean with a primitive boolean parameter so the boxed true in args unboxes.
         */
        @JvmStatic
        fun enableSharedFlag(a: Long, b: Long) {
            val target = SCM.setupFlag
            val step = counterB + 101
            counterA = step % 128
            try {
                val args = arrayOf<Any?>(true)
                // Color.red(0) is 0, so the decoded name is 3 chars long.
                val length = Color.red(0) + 3
                val rotation = 2 - (ViewConfiguration.getScrollBarFadeDuration() shr 16)
                val offset = TextUtils.getOffsetAfter("", 0) + 119
                val name = arrayOfNulls<Any>(1)
                decodeSharedFlagName(length, false, "", rotation, offset, name)
                // getMethod finds only public members, so the decoded name must match a public
                // AtomicBoolean method taking one boolean.
                val method = AtomicBoolean::class.java.getMethod(name[0] as String, Boolean::class.javaPrimitiveType)
                method.isAccessible = true
                method.invoke(target, *args)
            } catch (e: Throwable) {
                // Unwraps the InvocationTargetException cause so callers see the exception the
                // flag method threw.
                throw e.cause ?: e
            }
            val next = counterB + 9
            counterA = next % 128
        }

        // Decodes a member name: shifts each char, maps it reflectively, then optionally rotates and reverses
        private fun decodeSharedFlagName(
            length: Int,
            reverse: Boolean,
            text: String,
            rotation: Int,
            offset: Int,
            out: Array<Any?>
        ) {
            // Reads source[state.index] for each index below length, so text must hold at least
            // length chars.
            val source = text.toCharArray()
            val state = ImportKeyCallBack()
            var decoded = CharArray(length)
            state.index = 0
            while (state.index < length) {
                state.current = source[state.index].code
                // Each char is first shifted by offset, e.g. a source code of 10 with offset 119
                // gives 129 before mapping.
                decoded[state.index] = (offset + state.current).toChar()
                val position = state.index
                val c = decoded[position]
                val key = charKey
                // The shifted char and charKey go to a resolved static (int, int) method, and its
                // Char result replaces the shifted value at the same position.
                val charValue = try {
                    val args = arrayOfNulls<Any>(2)
                    args[1] = key
                    args[0] = c.code
                    var method: Any? = MethodResolver.cached(-901233539)
                    if (method == null) {
                        val seed = (ExpandableListView.getPackedPositionType(0L) + 46575).toChar()
                        val resolveOffset = AndroidCharacter.getMirror('0').code + 1656
                        val count = Color.rgb(0, 0, 0) + 16777267
                        val seedByte = (nameSeed and 5).toByte()
                        val sizeByte = (seedByte - 1).toByte()
                        method = MethodResolver.resolve(
                            seed, resolveOffset, count, -457509205, false,
                            decodeLookupName(seedByte, sizeByte.toInt(), sizeByte.toInt()),
                            arrayOf<Class<*>>(Int::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!)
                        )
                    }
                    (method as Method).invoke(null, *args) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                decoded[position] = charValue
                // A second resolved method receives the state object twice; nothing else in the
                // loop changes state.index, so this call must advance it for the loop to end.
                try {
                    val args = arrayOfNulls<Any>(2)
                    args[1] = state
                    args[0] = state
                    var method: Any? = MethodResolver.cached(456201056)
                    if (method == null) {
                        val seed = View.combineMeasuredStates(0, 0).toChar()
                        val resolveOffset = (KeyEvent.getMaxKeyCode() shr 16) + 2443
                        val count = (ViewConfiguration.getLongPressTimeout() shr 16) + 65
                        val seedByte = 0.toByte()
                        val sizeByte = seedByte
                        method = MethodResolver.resolve(
                            seed, resolveOffset, count, 902013366, false,
                            decodeLookupName(seedByte, sizeByte.toInt(), sizeByte.toInt()),
                            arrayOf<Class<*>>(Any::class.java, Any::class.java)
                        )
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Rotates left by rotation: with length 5 and rotation 2, cdeab comes from abcde, as
            // the first two chars move to the end and the rest shift to the front; rotation must
            // not exceed length.
            if (rotation > 0) {
                state.rotation = rotation
                val copy = CharArray(length)
                System.arraycopy(decoded, 0, copy, 0, length)
                System.arraycopy(copy, 0, decoded, length - state.rotation, state.rotation)
                System.arraycopy(copy, state.rotation, decoded, 0, length - state.rotation)
            }
            // Optional reversal into a fresh array; its index is again advanced only by the
            // resolved state method.
            if (reverse) {
                val step = cipherCounterB + 71
                cipherCounterA = step % 128
                val reversed = CharArray(length)
                state.index = 0
                while (state.index < length) {
                    // Position i takes the char from the mirrored end, length - 1 - i.
                    reversed[state.index] = decoded[length - state.index - 1]
                    try {
                        val args = arrayOfNulls<Any>(2)
                        args[1] = state
                        args[0] = state
                        var method: Any? = MethodResolver.cached(456201056)
                        if (method == null) {
                            val seed = TextUtils.indexOf("", "", 0, 0).toChar()
                            val resolveOffset = 2443 - View.getDefaultSize(0, 0)
                            val packedPosition = ExpandableListView.getPackedPositionForGroup(0)
                            val count = (if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1) + 65
                            val seedByte = 0.toByte()
                            val sizeByte = seedByte
                            method = MethodResolver.resolve(
                                seed, resolveOffset, count, 902013366, false,
                                decodeLookupName(seedByte, sizeByte.toInt(), sizeByte.toInt()),
                                arrayOf<Class<*>>(Any::class.java, Any::class.java)
                            )
                        }
                        (method as Method).invoke(null, *args)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    val next = cipherCounterA + 67
                    cipherCounterB = next % 128
                }
                val next = cipherCounterB + 65
                cipherCounterA = next % 128
                // decoded now points at the reversed copy, which becomes the output String.
                decoded = reversed
            }
            out[0] = String(decoded)
        }

        /**
         * Builds size*4+1 bytes: the first is seed*2+66 and each later one is the previous minus
         * the table byte just after the current position, which starts at 3-start*3; size 1, for
         * example, gives 5 bytes.
         */
        private fun decodeLookupName(seed: Byte, start: Int, size: Int): String {
            val table = nameTable
            var position = 3 - start * 3
            val last = size * 4
            var value = seed * 2 + 66
            val bytes = ByteArray(last + 1)
            var index = 0
            // With a null table the first byte becomes position minus the seed value instead.
            if (table == null) {
                value = -value + position
            }
            while (true) {
                position++
                bytes[index] = value.toByte()
                if (index == last) {
                    // Masking with 0xff maps negative bytes to chars 128 to 255 instead of
                    // sign-extending them.
                    return String(CharArray(bytes.size) { (bytes[it].toInt() and 0xff).toChar() })
                }
                index++
                value = -table!![position] + value
            }
        }
    }
}

/**
 * Holds the static tables, counters and decoders that OnFailure also uses; runFailure reads
 * methodNameTable, counterA and counterB directly.
 */
internal object OnFailureRace {
    private var lookupTable: ByteArray? = byteArrayOf()
    private var lookupSeed: Int = 174
    private var cipherCounterA: Int = 0
    private var cipherCounterB: Int = 1
    internal var methodNameTable: ByteArray? = byteArrayOf()
    private var methodNameSeed: Int = 222
    internal var counterA: Int = 0
    internal var counterB: Int = 1
    /**
     * Char table for the square cipher; each char is remapped through a resolved one-Int method
     * before use.
     */
    private var squareTable: CharArray? = charArrayOf()
    /**
     * Mapped through the same one-Int method; the result's char code is the square's width.
     */
    private var squareKey: Char = '\u3af0'

    /**
     * Sets SCM.checkFlag through a decoded AtomicBoolean method name; the value written is false
     * when counterA+101 is even and true when odd, e.g. counterA 0 gives 101 and so true.
     */
    @JvmStatic
    fun updateCheckFlag(first: Long, second: Long) {
        val step = counterA + 101
        counterB = step % 128
        val target: AtomicBoolean
        val value: Boolean
        if (step % 2 == 0) {
            target = SCM.checkFlag
            value = false
        } else {
            target = SCM.checkFlag
            value = true
        }
        try {
            val args = arrayOf<Any?>(value)
            val length = 3 - TextUtils.getCapsMode("", 0, 0)
            val shift = ((ViewConfiguration.getPressedStateDuration() shr 16) + 10).toByte()
            val name = arrayOfNulls<Any>(1)
            decodeCheckFlagName("", length, shift, name)
            val method = AtomicBoolean::class.java.getMethod(name[0] as String, Boolean::class.javaPrimitiveType)
            method.isAccessible = true
            // The boxed Boolean in args unboxes to the primitive boolean parameter the lookup
            // asked for.
            method.invoke(target, *args)
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        val next = counterA + 23
        counterB = next % 128
        if (next % 2 == 0) {
            throw NullPointerException()
        }
    }

    // Decodes a member name with a digraph square cipher over a reflectively mapped table
    private fun decodeCheckFlagName(text: String, length: Int, shift: Byte, out: Array<Any?>) {
        val source = text.toCharArray()
        val state = getSecurityOk()
        var table = squareTable
        // When squareTable is set, this call works on a remapped copy of it; the static table
        // itself is not changed.
        if (table != null) {
            val size = table.size
            val mapped = CharArray(size)
            var position = 0
            while (position < size) {
                val step = cipherCounterB + 67
                cipherCounterA = step % 128
                // Both branches map table[position] through the same cached one-Int method and
                // differ only in how they rebuild the resolve arguments on a cache miss.
                if (step % 2 != 0) {
                    val c = table[position]
                    val charValue = try {
                        val args = arrayOf<Any?>(c.code)
                        var method: Any? = MethodResolver.cached(2106621273)
                        if (method == null) {
                            val seed = (43474 - TextUtils.indexOf("", '0', 0)).toChar()
                            val offset = 3615 - View.MeasureSpec.makeMeasureSpec(0, 0)
                            val pointLength = PointF.length(0.0f, 0.0f)
                            val count = (if (pointLength > 0.0f) 1 else if (pointLength == 0.0f) 0 else -1) + 46
                            val seedByte = (-1).toByte()
                            val sizeByte = (seedByte + 1).toByte()
                            method = MethodResolver.resolve(
                                seed, offset, count, 1398984591, false,
                                decodeResolverName(seedByte, sizeByte, sizeByte),
                                arrayOf<Class<*>>(Int::class.javaPrimitiveType!!)
                            )
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    mapped[position] = charValue
                    continue
                }
                val c = table[position]
                val charValue = try {
                    val args = arrayOf<Any?>(c.code)
                    var method: Any? = MethodResolver.cached(2106621273)
                    if (method == null) {
                        val seed = (43475 - (ViewConfiguration.getJumpTapTimeout() shr 16)).toChar()
                        val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                        val offset = 3615 - (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1)
                        val count = 46 - KeyEvent.getDeadChar(0, 0)
                        val seedByte = (-1).toByte()
                        val sizeByte = (seedByte + 1).toByte()
                        method = MethodResolver.resolve(
                            seed, offset, count, 1398984591, false,
                            decodeResolverName(seedByte, sizeByte, sizeByte),
                            arrayOf<Class<*>>(Int::class.javaPrimitiveType!!)
                        )
                    }
                    (method as Method).invoke(null, *args) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                mapped[position] = charValue
                position++
            }
            table = mapped
        }
        // The mapped key's char code is the row length of the square: a cell at row r and column c
        // sits at r*width+c.
        val keyChar = squareKey
        val width = try {
            val args = arrayOf<Any?>(keyChar.code)
            var method: Any? = MethodResolver.cached(2106621273)
            if (method == null) {
                val seed = (43475 - KeyEvent.normalizeMetaState(0)).toChar()
                val offset = 3615 - (ViewConfiguration.getScrollBarFadeDuration() shr 16)
                val maxVolume = AudioTrack.getMaxVolume()
                val count = (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) + 45
                val seedByte = (-1).toByte()
                val sizeByte = (seedByte + 1).toByte()
                method = MethodResolver.resolve(
                    seed, offset, count, 1398984591, false,
                    decodeResolverName(seedByte, sizeByte, sizeByte),
                    arrayOf<Class<*>>(Int::class.javaPrimitiveType!!)
                )
            }
            (method as Method).invoke(null, *args) as Char
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        val result = CharArray(length)
        val pairEnd: Int
        // An odd length leaves the last char unpaired; it is only shifted down by shift, e.g. code
        // 80 with shift 10 gives 70.
        if (length % 2 != 0) {
            pairEnd = length - 1
            result[pairEnd] = (source[pairEnd].code - shift).toChar()
        } else {
            pairEnd = length
        }
        // Pairs are decoded two at a time; with length 5 pairEnd is 4, covering indices 0 to 3,
        // and pairEnd is always even so index+1 stays in range.
        if (pairEnd > 1) {
            state.index = 0
            while (state.index < pairEnd) {
                state.first = source[state.index].code
                state.second = source[state.index + 1].code
                // A pair of equal chars skips the square lookup; both are just shifted down.
                if (state.first == state.second) {
                    result[state.index] = (state.first - shift).toChar()
                    result[state.index + 1] = (state.second - shift).toChar()
                } else {
                    // A resolved 13-argument method returns a column compared with col2 below; it
                    // is the only step before the comparisons that can set state.row1, row2, col1
                    // and col2.
                    val column = try {
                        val args = arrayOf<Any?>(
                            state, state, width.code, state, state, width.code,
                            state, state, width.code, state, state, width.code, state
                        )
                        var method: Any? = MethodResolver.cached(546403957)
                        if (method == null) {
                            method = MethodResolver.resolve(
                                (3325 - TextUtils.indexOf("", '0', 0)).toChar(),
                                Color.alpha(0) + 10657, 53 - Color.green(0), 241419427, false, "",
                                arrayOf<Class<*>>(
                                    Any::class.java, Any::class.java, Int::class.javaPrimitiveType!!,
                                    Any::class.java, Any::class.java, Int::class.javaPrimitiveType!!,
                                    Any::class.java, Any::class.java, Int::class.javaPrimitiveType!!,
                                    Any::class.java, Any::class.java, Int::class.javaPrimitiveType!!,
                                    Any::class.java
                                )
                            )
                        }
                        (method as Method).invoke(null, *args) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    // Same-column case: another resolved method gives the first index, while the
                    // second is computed directly from row2 and col2.
                    if (column == state.col2) {
                        val step = cipherCounterA + 27
                        cipherCounterB = step % 128
                        val firstIndex = try {
                            val args = arrayOf<Any?>(
                                state, state, width.code, width.code, state, state,
                                width.code, width.code, state, width.code, state
                            )
                            var method: Any? = MethodResolver.cached(-851707673)
                            if (method == null) {
                                method = MethodResolver.resolve(
                                    (ViewConfiguration.getEdgeSlop() shr 16).toChar(),
                                    KeyEvent.normalizeMetaState(0) + 11460,
                                    138 - AndroidCharacter.getMirror('0').code, -473347535, false, "",
                                    arrayOf<Class<*>>(
                                        Any::class.java, Any::class.java, Int::class.javaPrimitiveType!!,
                                        Int::class.javaPrimitiveType!!, Any::class.java, Any::class.java,
                                        Int::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!,
                                        Any::class.java, Int::class.javaPrimitiveType!!, Any::class.java
                                    )
                                )
                            }
                            (method as Method).invoke(null, *args) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        val secondIndex = state.row2 * width.code + state.col2
                        result[state.index] = table!![firstIndex]
                        result[state.index + 1] = table[secondIndex]
                    } else if (state.row1 == state.row2) {
                        // Same-row case: both columns step one to the left and wrap, e.g. with
                        // width 5 column 0 becomes (0+5-1)%5 = 4.
                        state.col1 = (state.col1 + width.code - 1) % width.code
                        state.col2 = (state.col2 + width.code - 1) % width.code
                        val firstIndex = state.row1 * width.code + state.col1
                        val secondIndex = state.row2 * width.code + state.col2
                        result[state.index] = table!![firstIndex]
                        result[state.index + 1] = table[secondIndex]
                    } else {
                        // Rectangle case: each char takes the other's column on its own row, e.g.
                        // row1 0, col1 1, row2 2, col2 3 and width 5 give indices 3 and 11.
                        val firstIndex = state.row1 * width.code + state.col2
                        val secondIndex = state.row2 * width.code + state.col1
                        result[state.index] = table!![firstIndex]
                        result[state.index + 1] = table[secondIndex]
                    }
                }
                state.index += 2
            }
        }
        // Final pass XORs each visited char with one of two constants chosen by counter parity;
        // the even branch moves ahead 71 positions instead of one.
        var position = 0
        while (position < length) {
            val step = cipherCounterA + 125
            cipherCounterB = step % 128
            if (step % 2 == 0) {
                result[position] = (result[position].code xor 0x3c24).toChar()
                position += 71
                continue
            }
            result[position] = (result[position].code xor 0x359a).toChar()
            position++
        }
        out[0] = String(result)
    }

    /**
     * Produces start*2+1 bytes: the first is 65-size*4 and each later one subtracts the table byte
     * after position, which starts at seed+4; the calls above pass start 0, so the loop returns
     * after one byte without reading the table.
     */
    private fun decodeResolverName(seed: Byte, start: Byte, size: Byte): String {
        var position = seed + 4
        val table = lookupTable
        val length = start * 2 + 1
        var value = 65 - size * 4
        val bytes = ByteArray(length)
        var index = 0
        if (table == null) {
            value = position + -value
        }
        while (true) {
            val next = index + 1
            bytes[index] = value.toByte()
            position++
            if (next == length) {
                return String(CharArray(bytes.size) { (bytes[it].toInt() and 0xff).toChar() })
            }
            value += -table!![position]
            index = next
        }
    }

    /**
     * Writes 11-size*4 bytes as a String into out[0]: the first is 116-seed*3 and each later one
     * subtracts a table byte and adds 1, reading from start*2+4 onward; size 2, for example,
     * yields 3 bytes.
     */
    internal fun decodeMethodName(seed: Int, start: Int, size: Int, out: Array<Any?>) {
        val length = 11 - size * 4
        val table = methodNameTable
        var position = start * 2 + 4
        var value = 116 - seed * 3
        val bytes = ByteArray(length)
        var index = 0
        // With a null table the first byte is length-position+1 and reading starts one position
        // further.
        if (table == null) {
            value = length + -position + 1
            position++
        }
        while (true) {
            val next = index + 1
            bytes[index] = value.toByte()
            if (next == length) {
                out[0] = String(CharArray(bytes.size) { (bytes[it].toInt() and 0xff).toChar() })
                return
            }
            value = value + -table!![position] + 1
            position++
            index = next
        }
    }
}
