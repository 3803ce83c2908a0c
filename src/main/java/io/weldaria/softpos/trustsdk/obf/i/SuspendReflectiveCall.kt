/*
 * Invokes members that MethodResolver finds at run time, and decodes the names those lookups need.
 * invokeSuspend runs inside the caller's coroutine: it takes a cached Method by id, or resolves
 * one with Context, String, String and Continuation parameters, and invokes it on the receiver
 * with the continuation, so the target can suspend or return directly. setFlagReflectively decodes
 * a short name with decodeChars and calls that AtomicBoolean method on SCM.flag. decodeName and
 * decodeLiteral rebuild byte strings from the key arrays, while decodeChars works over a character
 * grid; the integer fields are shared mutable state updated modulo 128.
 */
package io.weldaria.softpos.trustsdk.obf.i

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import io.weldaria.softpos.trustsdk.managers.SCM
import io.weldaria.softpos.trustsdk.obf.cipher.CipherState
import io.weldaria.softpos.trustsdk.obf.resolver.MethodResolver
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

internal object SuspendReflectiveCall {

    /**
     * Source characters for the grid in decodeChars; each is passed through a reflected
     * Int-to-Char call before any lookup.
     */
    private var alphabet: CharArray? = CharArray(0)
    /**
     * Mapped by the same reflected call as alphabet; the resulting code becomes the grid's row
     * width in decodeChars.
     */
    private var padChar: Char = '\u3af0'

    /**
     * Read by decodeName, and indexed directly by invokeSuspend to derive its lengthKey.
     */
    private var keyBytesA: ByteArray? = ByteArray(0)
    private var keyOffsetA: Int = 0x3f

    /**
     * Read by decodeLiteral, one key byte for each output byte after the first.
     */
    private var keyBytesB: ByteArray? = ByteArray(0)
    private var keyOffsetB: Int = 0x8f

    /**
     * Written only from each other in decodeChars; no decoded or returned value depends on
     * counterA or counterB.
     */
    private var counterA: Int = 0
    private var counterB: Int = 1
    /**
     * Parity state for invokeSuspend: each step adds an offset, stores the sum modulo 128 in the
     * other field, and branches on whether the sum is even.
     */
    private var stateA: Int = 0
    private var stateB: Int = 1

    // Calls the resolved suspend method on the receiver, passing the current continuation.
    suspend fun invokeSuspend(receiver: Any?): Any? = suspendCoroutineUninterceptedOrReturn { continuation ->
        val next = stateA + 39
        // With the initial stateA of 0, next is 39, which is odd, so the first call takes the
        // second path below and stateB becomes 39.
        stateB = next % 128
        if (next % 2 == 0) {
            try {
                // The three nulls fill the Context and two String parameters; the continuation
                // goes last, where a JVM-compiled suspend function expects it.
                val args = arrayOf<Any?>(null, null, null, continuation)
                val method = MethodResolver.getCachedMethod(-2000085435) ?: run {
                    // The jump tap timeout shifted right by 16 and the scroll bar size shifted
                    // right by 8 are 0, and resolveOpacity(0, 0) is 0, so this resolves with char
                    // 0, 14643 and 50.
                    val c = (ViewConfiguration.getJumpTapTimeout() shr 16).toChar()
                    val second = Drawable.resolveOpacity(0, 0) + 14643
                    val third = 50 - (ViewConfiguration.getScrollBarSize() shr 8)
                    val lengthKey = (keyBytesA!![6] - 1).toByte()
                    val out = arrayOfNulls<Any>(1)
                    decodeName(lengthKey.toInt(), lengthKey.toShort(), lengthKey.toShort(), out)
                    MethodResolver.resolveMethod(
                        c,
                        second,
                        third,
                        -1506038637,
                        false,
                        out[0] as String,
                        arrayOf<Class<*>>(
                            Context::class.java,
                            String::class.java,
                            String::class.java,
                            Continuation::class.java
                        )
                    )
                }
                (method as Method).invoke(receiver, *args)
            } catch (e: Throwable) {
                // Reflection wraps the target's exceptions in InvocationTargetException;
                // rethrowing the cause lets callers see the original exception.
                throw e.cause ?: e
            }
            throw NullPointerException()
        }
        // The target's return value, including the coroutine-suspended marker if it suspended,
        // becomes the result of suspendCoroutineUninterceptedOrReturn.
        val outcome = try {
            val args = arrayOf<Any?>(null, null, null, continuation)
            val method = MethodResolver.getCachedMethod(-2000085435) ?: run {
                // getOffsetAfter on an empty string, resolveSize(0, 0) and the fling velocity
                // shifted by 16 all yield 0, giving the same char 0, 14643 and 50 as the other
                // path.
                val c = TextUtils.getOffsetAfter("", 0).toChar()
                val second = 14643 - View.resolveSize(0, 0)
                val third = (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 50
                val lengthKey = (keyBytesA!![6] - 1).toByte()
                val out = arrayOfNulls<Any>(1)
                decodeName(lengthKey.toInt(), lengthKey.toShort(), lengthKey.toShort(), out)
                MethodResolver.resolveMethod(
                    c,
                    second,
                    third,
                    -1506038637,
                    false,
                    out[0] as String,
                    arrayOf<Class<*>>(
                        Context::class.java,
                        String::class.java,
                        String::class.java,
                        Continuation::class.java
                    )
                )
            }
            (method as Method).invoke(receiver, *args)
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        // Continuing the first-call example, after is 39 + 105 = 144, stateA becomes 16, and the
        // even sum lets the outcome return.
        val after = stateB + 105
        stateA = after % 128
        if (after % 2 != 0) {
            throw NullPointerException()
        }
        outcome
    }

    @JvmStatic
    fun setFlagReflectively(first: Long, second: Long) {
        try {
            // The decoded name must match a public AtomicBoolean method taking one boolean, or
            // getMethod throws NoSuchMethodException.
            val host = SCM.flag
            val current = stateA
            stateB = (current + 1) % 128
            stateB = (current + 1) % 128
            val args = arrayOf<Any?>(true)
            // normalizeMetaState(0) and PointF.length(0f, 0f) are both 0, so the name is 3
            // characters long and is decoded with shift 29.
            val nameLength = 3 - KeyEvent.normalizeMetaState(0)
            val shift = (PointF.length(0f, 0f).compareTo(0f) + 29).toByte()
            val out = arrayOfNulls<Any>(1)
            decodeChars("", nameLength, shift, out)
            val m = AtomicBoolean::class.java.getMethod(out[0] as String, Boolean::class.java)
            m.isAccessible = true
            // The single argument true is passed to that method on the flag object.
            m.invoke(host, *args)
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
    }

    /**
     * Decodes a string encoded in character pairs, using a lookup table built from the alphabet.
     */
    private fun decodeChars(input: String?, length: Int, shift: Byte, out: Array<Any?>) {
        val chars: CharArray?
        if (input != null) {
            counterA = (counterB + 79) % 128
            chars = input.toCharArray()
        } else {
            chars = null
        }
        // One CipherState holds the current pair index plus the row and column fields that the
        // reflected helpers and the branches below share.
        val securityClass = CipherState()

        // Each alphabet character is replaced by the Char the reflected static method returns for
        // its code, which produces the grid that later lookups index.
        var table = alphabet
        if (table != null) {
            val decoded = CharArray(table.size)
            for (idx in table.indices) {
                val c = table[idx]
                decoded[idx] = try {
                    val method = MethodResolver.getCachedMethod(2106621273)
                        ?: MethodResolver.resolveMethod(
                            (PointF.length(0f, 0f).compareTo(0f) + 43475).toChar(),
                            3615 - Color.red(0),
                            SystemClock.elapsedRealtime().compareTo(0L) + 45,
                            1398984591,
                            false,
                            decodeLiteral(0, 0, 0),
                            arrayOf<Class<*>>(Int::class.java)
                        )
                    (method as Method).invoke(null, c.code) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                counterB = (counterA + 101) % 128
            }
            table = decoded
        }

        // The pad character goes through the same mapping; its code becomes the grid width, so row
        // r and column c sit at index r * width + c.
        val idxSub = padChar
        val targetIndexValue: Int = try {
            val method = MethodResolver.getCachedMethod(2106621273)
                ?: MethodResolver.resolveMethod(
                    (KeyEvent.getModifierMetaStateMask().toByte() + 43476).toChar(),
                    View.combineMeasuredStates(0, 0) + 3615,
                    47 - ViewConfiguration.getScrollFriction().compareTo(0f),
                    1398984591,
                    false,
                    decodeLiteral(0, 0, 0),
                    arrayOf<Class<*>>(Int::class.java)
                )
            ((method as Method).invoke(null, idxSub.code) as Char).code
        } catch (e: Throwable) {
            throw e.cause ?: e
        }

        val result = CharArray(length)

        val oddLimit: Int
        // An odd length leaves one unpaired last character, which is only shifted down; length 3,
        // for example, pairs indices 0 and 1 and handles index 2 here.
        if (length % 2 != 0) {
            oddLimit = length - 1
            result[oddLimit] = (chars!![oddLimit].code - shift).toChar()
        } else {
            oddLimit = length
        }

        if (oddLimit > 1) {
            securityClass.index = 0

            while (securityClass.index < oddLimit) {
                securityClass.first = chars!![securityClass.index]
                securityClass.second = chars[securityClass.index + 1]

                // Identical characters in a pair bypass the grid, and each is shifted down by
                // shift.
                if (securityClass.first == securityClass.second) {
                    counterB = (counterA + 57) % 128
                    result[securityClass.index] =
                        (securityClass.first.code - shift).toChar()
                    result[securityClass.index + 1] =
                        (securityClass.second.code - shift).toChar()
                } else {
                    // This reflected helper receives the shared CipherState and the width;
                    // comparing its Int result with secondColumn chooses the case below.
                    val column: Int = try {
                        val args = arrayOf<Any?>(
                            securityClass, securityClass, targetIndexValue,
                            securityClass, securityClass, targetIndexValue,
                            securityClass, securityClass, targetIndexValue,
                            securityClass, securityClass, targetIndexValue,
                            securityClass
                        )
                        val method = MethodResolver.getCachedMethod(546403957)
                            ?: MethodResolver.resolveMethod(
                                (3326 - KeyEvent.keyCodeFromString("")).toChar(),
                                TypedValue.complexToFloat(0).compareTo(0f) + 10657,
                                54 - AudioTrack.getMaxVolume().compareTo(0f),
                                241419427,
                                false,
                                "",
                                arrayOf<Class<*>>(
                                    Any::class.java, Any::class.java, Int::class.java, Any::class.java,
                                    Any::class.java, Int::class.java, Any::class.java, Any::class.java,
                                    Int::class.java, Any::class.java, Any::class.java, Int::class.java,
                                    Any::class.java
                                )
                            )
                        (method as Method).invoke(null, *args) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }

                    // On a match, a second reflected helper supplies the first index, while the
                    // second index comes straight from secondRow and secondColumn.
                    if (column == securityClass.secondColumn) {
                        val indexOfFirst: Int = try {
                            val args = arrayOf<Any?>(
                                securityClass, securityClass, targetIndexValue, targetIndexValue,
                                securityClass, securityClass, targetIndexValue, targetIndexValue,
                                securityClass, targetIndexValue, securityClass
                            )
                            val method = MethodResolver.getCachedMethod(-851707673)
                                ?: MethodResolver.resolveMethod(
                                    Color.green(0).toChar(),
                                    TextUtils.getOffsetBefore("", 0) + 11460,
                                    91 - ViewConfiguration.getZoomControlsTimeout().compareTo(0L),
                                    -473347535,
                                    false,
                                    "",
                                    arrayOf<Class<*>>(
                                        Any::class.java, Any::class.java, Int::class.java, Int::class.java,
                                        Any::class.java, Any::class.java, Int::class.java, Int::class.java,
                                        Any::class.java, Int::class.java, Any::class.java
                                    )
                                )
                            (method as Method).invoke(null, *args) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        val indexOfSecond =
                            securityClass.secondRow * targetIndexValue + securityClass.secondColumn

                        result[securityClass.index] = table!![indexOfFirst]
                        result[securityClass.index + 1] = table!![indexOfSecond]
                    } else if (securityClass.firstRow == securityClass.secondRow) {
                        securityClass.firstColumn =
                            (securityClass.firstColumn + targetIndexValue - 1) % targetIndexValue
                        securityClass.secondColumn =
                            (securityClass.secondColumn + targetIndexValue - 1) % targetIndexValue

                        val indexOfFirst =
                            securityClass.firstRow * targetIndexValue + securityClass.firstColumn
                        val indexOfSecond =
                            securityClass.secondRow * targetIndexValue + securityClass.secondColumn

                        result[securityClass.index] = table!![indexOfFirst]
                        result[securityClass.index + 1] = table!![indexOfSecond]
                        counterB = (counterA + 103) % 128
                    } else {
                        // Otherwise the pair swaps columns: the first character keeps its row and
                        // takes the second's column, and the second does the reverse.
                        val indexOfFirst =
                            securityClass.firstRow * targetIndexValue + securityClass.secondColumn
                        val indexOfSecond =
                            securityClass.secondRow * targetIndexValue + securityClass.firstColumn
                        result[securityClass.index] = table!![indexOfFirst]
                        result[securityClass.index + 1] = table!![indexOfSecond]
                    }
                }
                securityClass.index += 2
            }
        }
        counterB = (counterA + 93) % 128
        // The XOR runs last and over every position, so every path above yields an intermediate
        // value rather than the final character.
        for (i in 0 until length) {
            result[i] = (result[i].code xor 0x359A).toChar()
        }
        // The result returns through out[0], which callers cast to String.
        out[0] = String(result)
    }

    // Rebuilds a string from keyBytesB by subtracting successive key bytes.
    private fun decodeLiteral(start: Short, lengthKey: Byte, offset: Int): String {
        // size is 1 - 2 * lengthKey, so lengthKey 0 gives one byte and lengthKey -1 gives three;
        // only zero or negative keys give a positive size.
        val size = 1 - lengthKey * 2
        var acc = 65 - offset * 3
        val key = keyBytesB
        // The first key byte read is at start * 2 + 4, and each later output byte reads the next
        // index.
        var idx = start * 2 + 4
        val raw = ByteArray(size)
        var step: Int
        var count: Int

        if (key == null) {
            step = size
            count = 0
        } else {
            // Each later byte is the previous one minus the next key byte, a running difference
            // seeded with 65 - 3 * offset.
            raw[0] = acc.toByte()
            count = 1
            // With size 1 the string is already complete here, so keyBytesB is never read.
            if (count == size) {
                return String(raw, Charsets.ISO_8859_1)
            }
            step = key[idx].toInt()
        }

        while (true) {
            idx++
            acc -= step
            raw[count++] = acc.toByte()
            if (count == size) break
            step = key!![idx].toInt()
        }

        // ISO-8859-1 maps each byte to the char of the same unsigned value, so the conversion is
        // one to one.
        return String(raw, Charsets.ISO_8859_1)
    }

    // Rebuilds a string from keyBytesA by subtracting successive key bytes.
    private fun decodeName(lengthKey: Int, valueKey: Short, indexKey: Short, out: Array<Any?>) {
        // The output has 11 - 4 * lengthKey bytes, starting from 116 - 3 * valueKey; lengthKey 0
        // gives 11 bytes.
        val base = lengthKey * 4
        // idx is incremented before use, so the first key byte read is at 4 - 4 * indexKey, and
        // reads continue upward.
        var idx = 3 - indexKey * 4
        val key = keyBytesA
        var acc = 116 - valueKey * 3
        val raw = ByteArray(11 - base)
        val last = 10 - base
        var count = -1
        if (key == null) {
            acc = acc - idx + 3
            count = -1
        }
        while (true) {
            idx++
            count++
            raw[count] = acc.toByte()
            // The loop stops right after writing index last, so exactly 11 - 4 * lengthKey bytes
            // are produced.
            if (count == last) {
                out[0] = String(raw, Charsets.ISO_8859_1)
                return
            }
            // Each next byte is the previous value minus the key byte plus 3; from 116 with key
            // byte 5 the next byte is 114.
            acc = acc - key!![idx] + 3
        }
    }
}
