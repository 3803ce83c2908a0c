/*
 * Asks the delegate's trust SDK to create two keys in one call, one request bound to panAlias and
 * one to pinAlias. The first argument of each KeyRequest is a string rebuilt at run time by
 * decodeString from a fixed array of eight ints. decodeString maps the shared encodedTable through
 * a method looked up by id in MethodTable to get 18 round keys. It then runs each pair of input
 * ints through 16 rounds that trade two 32-bit halves, calling other looked-up methods for the
 * mixing step and at the end of every block. The companion counters are process-wide mutable
 * state, updated on every call and round.
 */
package io.weldaria.softpos.library

import android.graphics.Color
import android.graphics.ImageFormat
import android.os.Process
import android.text.TextUtils
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import io.weldaria.softpos.reader.obf.cipher.BlockState
import io.weldaria.softpos.reader.obf.reflect.MethodTable
import io.weldaria.softpos.trustsdk.KeyRequest
import io.weldaria.softpos.trustsdk.KeyResult

import java.lang.reflect.Method

internal class KeysResultLambda(private val delegate: ReaderCoreDelegate, private val panAlias: String, private val pinAlias: String) {
    /**
     * Suspends until createKeys returns and hands back the SDK's Result as is.
     */
    suspend fun invoke(): Result<List<KeyResult>> {
        // The counters keep a fixed parity, so the division below is never reached.
        val step = callCounter + 65
        // With callCounter at 0, step is 65, so stepCounter becomes 65.
        stepCounter = step % 128
        if (step % 2 == 0) {
            62 / 0
        }
        val sdk = delegate.trustSdk
        val panOut = arrayOfNulls<Any>(1)
        // TextUtils.indexOf("", "") returns its start index 0, so length is 14. The eight ints
        // decode to 16 chars, of which the first 14 are kept.
        decodeString(intArrayOf(530120989, -687960630, -151756643, -362828442, 1665300076, -1408995224, 1696483832, -1115181558), 14 - TextUtils.indexOf("", ""), panOut)
        // intern returns the pooled String instance for the decoded text.
        val panKeyRequest: KeyRequest = KeyRequest((panOut[0] as String).intern(), panAlias)
        val pinOut = arrayOfNulls<Any>(1)
        // For any pid below 4194304, the shift yields 0, so this length is also 14. The two input
        // arrays differ only in their first two ints.
        decodeString(intArrayOf(1840389752, 690472057, -151756643, -362828442, 1665300076, -1408995224, 1696483832, -1115181558), 14 - (Process.myPid() shr 22), pinOut)
        val pinKeyRequest: KeyRequest = KeyRequest((pinOut[0] as String).intern(), pinAlias)
        // listOf keeps the PAN request first and the PIN request second.
        return sdk.createKeys(listOf(panKeyRequest, pinKeyRequest))
    }

    companion object {
        /**
         * Both rotation counters stay in 0..127 because every update in decodeString reduces by %
         * 128.
         */
        private var rotationA = 0
        private var rotationB = 1
        private var callCounter = 0
        private var stepCounter = 1
        /**
         * Eighteen entries, one per key slot: the 16 rounds read keys[0] to keys[15], and the
         * final step reads keys[16] and keys[17].
         */
        private val encodedTable: IntArray = intArrayOf(-1541036782, -958754908, 375056339, 933815926, 610276267, 1108106842, -1804817841, 1852570937, 339341264, 953588699, 140948271, 798722649, 1752523584, 267405414, -1120017763, 824715629, -1913839781, 1075871127)

        // Decodes an obfuscated string: the key table is transformed through reflected
        // methods, then each pair of ints in the input is run through 16 cipher rounds.
        private fun decodeString(input: IntArray, length: Int, out: Array<Any?>) {
            // resultB and resultA hold the two running halves, and resultC is the input index
            // tested by the loop. The same object is handed to the looked-up methods.
            val state = BlockState()
            val block = CharArray(4)
            // Two chars per input int. The input must hold an even number of ints, because each
            // block also reads input[resultC + 1].
            val chars = CharArray(input.size * 2)
            var table = encodedTable
            val firstPass = IntArray(table.size)
            for (i in table.indices) {
                val step = rotationA + 31
                rotationB = step % 128
                val value: Int
                try {
                    // When id -994509681 has no cached Method, resolveMethod is called with
                    // arguments built from platform values. If scroll friction and the action-key
                    // timeout are positive and edge slop is under 65536, these come to 0, 59 and
                    // 14241.
                    var method = MethodTable.cachedMethod(-994509681)
                    if (method == null) {
                        val scrollFriction = ViewConfiguration.getScrollFriction()
                        val globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                        method = MethodTable.resolveMethod(
                            ((if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1) - 1).toChar(),
                            (ViewConfiguration.getEdgeSlop() shr 16) + 59,
                            14242 - (if (globalActionKeyTimeout < 0L) -1 else if (globalActionKeyTimeout == 0L) 0 else 1),
                            -530258518, false, "v", arrayOf<Class<*>>(Int::class.java)
                        )
                    }
                    // invoke gets a null receiver, so the resolved Method has to be static. The
                    // cast unboxes its Int result.
                    value = (method as Method).invoke(null, table[i]) as Int
                } catch (th: Throwable) {
                    // Method.invoke wraps a thrown exception in InvocationTargetException.
                    // Rethrowing the cause surfaces the target's own error, and a Throwable with
                    // no cause is rethrown unchanged.
                    val cause = th.cause
                    if (cause != null) {
                        throw cause
                    }
                    throw th
                }
                firstPass[i] = value
            }
            table = firstPass
            val keys = IntArray(table.size)
            val source = encodedTable
            val secondPass = IntArray(source.size)
            for (i in source.indices) {
                val value: Int
                try {
                    var method = MethodTable.cachedMethod(-994509681)
                    if (method == null) {
                        // These arguments are fixed. Minimum fling velocity is far below 65536,
                        // indexOf of '0' in "" is -1, and a thread priority of -20..19 plus 20
                        // shifted right by 6 is 0. That gives 0, 59 and 14241.
                        method = MethodTable.resolveMethod(
                            (ViewConfiguration.getMinimumFlingVelocity() shr 16).toChar(),
                            TextUtils.indexOf("", '0', 0) + 60,
                            ((Process.getThreadPriority(0) + 20) shr 6) + 14241,
                            -530258518, false, "v", arrayOf<Class<*>>(Int::class.java)
                        )
                    }
                    value = (method as Method).invoke(null, source[i]) as Int
                } catch (th: Throwable) {
                    val cause = th.cause
                    if (cause != null) {
                        throw cause
                    }
                    throw th
                }
                secondPass[i] = value
            }
            // keys receives table.size entries, which is 18, of encodedTable mapped through the
            // method with id -994509681.
            System.arraycopy(secondPass, 0, keys, 0, table.size)
            state.resultC = 0
            while (state.resultC < input.size) {
                // Splitting each int into high and low 16-bit chars and rejoining them restores it
                // exactly. For example, 0x1234ABCD becomes chars 0x1234 and 0xABCD, then (0x1234
                // shl 16) + 0xABCD.
                block[0] = (input[state.resultC] shr 16).toChar()
                block[1] = input[state.resultC].toChar()
                block[2] = (input[state.resultC + 1] shr 16).toChar()
                block[3] = input[state.resultC + 1].toChar()
                state.resultB = (block[0].code shl 16) + block[1].code
                state.resultA = (block[2].code shl 16) + block[3].code
                // reverseInts is applied to keys here, before the rounds, and again once the
                // block's output chars are formed. All 16 rounds and the keys[16]/keys[17] step
                // read keys between the two calls.
                BlockState.reverseInts(keys)
                val blockStep = rotationB + 121
                rotationA = blockStep % 128
                // Each round XORs resultB with keys[round] and passes roundValue of it, with the
                // state, to the looked-up method. It then moves resultA into resultB and the
                // method's result into resultA.
                for (round in 0 until 16) {
                    val roundStep = rotationA + 119
                    rotationB = roundStep % 128
                    state.resultB = state.resultB xor keys[round]
                    val mixed = BlockState.roundValue(state.resultB)
                    val output: Int
                    try {
                        var method = MethodTable.cachedMethod(1950091764)
                        if (method == null) {
                            method = MethodTable.resolveMethod(
                                (Process.getGidForName("") + 18763).toChar(),
                                46 - ExpandableListView.getPackedPositionType(0L),
                                Color.green(0) + 378,
                                1356861649, false, "x",
                                arrayOf<Class<*>>(Any::class.java, Int::class.java, Any::class.java, Any::class.java)
                            )
                        }
                        output = (method as Method).invoke(null, state, mixed, state, state) as Int
                    } catch (th: Throwable) {
                        val cause = th.cause
                        if (cause != null) {
                            throw cause
                        }
                        throw th
                    }
                    state.resultB = state.resultA
                    state.resultA = output
                }
                // One extra exchange of the halves after the loop. Then keys[16] is XORed into
                // resultA and keys[17] into resultB.
                val swapped = state.resultB
                state.resultB = state.resultA
                state.resultA = swapped
                state.resultA = state.resultA xor keys[16]
                state.resultB = state.resultB xor keys[17]
                // toChar keeps only the low 16 bits, so ushr here gives the same high half that
                // shr gave on input.
                block[0] = (state.resultB ushr 16).toChar()
                block[1] = state.resultB.toChar()
                block[2] = (state.resultA ushr 16).toChar()
                block[3] = state.resultA.toChar()
                BlockState.reverseInts(keys)
                // Output chars land at resultC * 2, matching the input ints of this block, two
                // chars per int.
                chars[state.resultC * 2] = block[0]
                chars[(state.resultC * 2) + 1] = block[1]
                chars[(state.resultC * 2) + 2] = block[2]
                chars[(state.resultC * 2) + 3] = block[3]
                try {
                    // Receives the state at the end of every block. The loop body never advances
                    // resultC itself, so the loop moves forward only through what this call does
                    // to the state.
                    var method = MethodTable.cachedMethod(-962929201)
                    if (method == null) {
                        method = MethodTable.resolveMethod(
                            (ImageFormat.getBitsPerPixel(0) + 59285).toChar(),
                            45 - View.MeasureSpec.getMode(0),
                            View.combineMeasuredStates(0, 0) + 49,
                            -498678550, false, "u",
                            arrayOf<Class<*>>(Any::class.java, Any::class.java)
                        )
                    }
                    (method as Method).invoke(null, state, state)
                } catch (th: Throwable) {
                    val cause = th.cause
                    if (cause != null) {
                        throw cause
                    }
                    throw th
                }
            }
            // length must not exceed chars.size, which is 2 * input.size, or the String
            // constructor throws.
            out[0] = String(chars, 0, length)
        }
    }
}
