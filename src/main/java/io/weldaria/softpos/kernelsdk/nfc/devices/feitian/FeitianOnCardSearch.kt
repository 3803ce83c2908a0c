/*
 * Starts a card search on a Feitian terminal's EMV service and relays the service's events to an
 * OnSearchCardCallback. searchCard2 checks the service manager and device model, then builds an
 * options Bundle with three boolean flags and one integer set to 60, whose keys are produced at
 * run time by decodeString. It then obtains the EMV binder and passes the options together with an
 * ISearchCardListener. The listener turns insert, tap, swipe and error events into callback calls,
 * handing swiped track data to FeitianDevice when the callback is one. The object's counters,
 * character table and key are mutable state shared by every call, and init runs initTables before
 * searchCard2 can reach decodeString.
 */
package io.weldaria.softpos.kernelsdk.nfc.devices.feitian

import android.content.Context
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import com.ftpos.apiservice.aidl.IServiceManager
import com.ftpos.apiservice.aidl.emv.IEMV
import com.ftpos.apiservice.aidl.emv.ISearchCardListener
import com.ftpos.library.smartpos.emv.OnSearchCardCallback
import com.ftpos.library.smartpos.servicemanager.ServiceManager

import decoder.support.state.CommunicationRunner
import decoder.support.state.KernelOnlyState

import io.weldaria.softpos.kernelsdk.KernelSDK
import io.weldaria.softpos.kernelsdk.KernelTransactionData
import io.weldaria.softpos.kernelsdk.CardListenerSteps
import io.weldaria.softpos.kernelsdk.hashValue
import io.weldaria.softpos.kernelsdk.nfc.devices.ConnectCallbackSteps
import io.weldaria.softpos.kernelsdk.utils.KernelError

import java.lang.ref.WeakReference

/**
 * A singleton, so every call to searchCard2 reads and writes the same counter fields below.
 */
object FeitianOnCardSearch {
    // 0xf71adfef6a03c44e as a signed long
    private const val XOR_MASK = -0x08E5201095FC3BB2L

    /**
     * seqCounterA is only read in the shown code, while seqCounterB receives values reduced modulo
     * 128 inside decodeString.
     */
    private var seqCounterA = 0
    private var seqCounterB = 1
    /**
     * stateIndexA and stateIndexB are written alternately by searchCard2, always as a sum taken
     * modulo 128, so they stay within 0..127.
     */
    private var stateIndexA = 1
    /**
     * Character table that decodeString indexes as row * dimension + column. Each use works on a
     * transformed copy, so the stored array itself is never modified.
     */
    private var encodedChars: CharArray? = null
    private var stateIndexB = 0
    private var stateIndexC = 1
    /**
     * After KernelTransactionData.transformChar, the code of this char becomes the row width
     * ("dimension") in every table index that decodeString computes.
     */
    private var xorKey: Char = '\u0000'
    private var stateIndexD = 0

    /**
     * Runs when the object is first used, so encodedChars and xorKey are set before any
     * decodeString call.
     */
    init {
        initTables()
        // With stateIndexC at its initial 1, seed is 32, and stateIndexD becomes 32 % 128 = 32.
        val seed = stateIndexC + 31
        stateIndexD = seed % 128
        seed % 2
    }

    /**
     * Lets Java callers treat searchCard2 as a static method. Results arrive only through
     * callback. It reports 21 for device model 1, -536674303 for a failed service check or a null
     * manager, and -536674302 for any RemoteException. Otherwise the listener's events drive it.
     */
    @JvmStatic
    fun searchCard2(context: Context, callback: OnSearchCardCallback) {
        2 % 2
        // Calling get() at once returns the same context, because the parameter still holds a
        // strong reference to it.
        val weakContext = WeakReference(context).get()
        if (ServiceManager.checkServiceManager(weakContext)) {
            // Model 1 is rejected before any options are built or any binder is requested.
            if (ServiceManager.getDeviceModel() == 1) {
                val modelStep = stateIndexA + 79
                stateIndexB = modelStep % 128
                modelStep % 2
                callback.onError(21)
                return
            }

            // Carries the search settings to IEMV.searchCard. Its keys are decoded below rather
            // than written as literals.
            val options = Bundle()

            val result0 = arrayOfNulls<Any>(1)
            // Each key needs a length and a key byte from platform arithmetic. A fling velocity
            // below 65536 shifted right by 16 gives 0, so firstLength is 13.
            val firstLength = 13 - (ViewConfiguration.getMinimumFlingVelocity() shr 16)
            // For thread priorities in -20..19, adding 20 gives 0..39, and shifting right by 6
            // gives 0, so the key byte is 41.
            val firstKey = (41 - ((android.os.Process.getThreadPriority(0) + 20) shr 6)).toByte()
            // decodeString writes its output into slot 0, which the cast on the next line depends
            // on.
            decodeString("", firstLength, firstKey, result0)
            // The interned string is kept as a key for putBoolean, which runs later inside the
            // binder try block.
            val firstFlag = (result0[0] as String).intern()

            val result1 = arrayOfNulls<Any>(1)
            val secondLength = 13 - View.resolveSizeAndState(0, 0, 0)
            val secondKey = (63 - TextUtils.indexOf("", "")).toByte()
            decodeString("", secondLength, secondKey, result1)
            val secondFlag = (result1[0] as String).intern()

            val result2 = arrayOfNulls<Any>(1)
            val thirdLength = 14 - (ViewConfiguration.getMinimumFlingVelocity() shr 16)
            val thirdKey = ((android.os.Process.myPid() shr 22) + 83).toByte()
            decodeString("", thirdLength, thirdKey, result2)
            val thirdFlag = (result2[0] as String).intern()

            val result3 = arrayOfNulls<Any>(1)
            // Process ids below 4194304 shifted right by 22 give 0, so this length is 7.
            val intLength = (android.os.Process.myPid() shr 22) + 7
            val intKey = (TextUtils.lastIndexOf("", '0', 0) + 106).toByte()
            decodeString("", intLength, intKey, result3)
            // The integer option is stored before the service manager is fetched, so it is already
            // in the Bundle on every path that reaches searchCard.
            options.putInt((result3[0] as String).intern(), 60)

            // A RemoteException ends the call here: the stack trace is printed and the callback
            // gets -536674302.
            val serviceManager: IServiceManager? = try {
                ServiceManager.getServiceManager(weakContext)
            } catch (e2: RemoteException) {
                e2.printStackTrace()
                callback.onError(-536674302)
                return
            }
            // A null manager gets the same code as a failed checkServiceManager at the end of the
            // method.
            if (serviceManager == null) {
                callback.onError(-536674303)
                val missingStep = stateIndexB + 37
                stateIndexA = missingStep % 128
                missingStep % 2
                return
            }

            // The three boolean flags are placed just before the emv getter is read. A
            // RemoteException from that getter is reported as -536674302.
            val binder: IBinder? = try {
                options.putBoolean(firstFlag, true)
                options.putBoolean(secondFlag, true)
                options.putBoolean(thirdFlag, true)
                val emvStep = stateIndexA + 35
                stateIndexB = emvStep % 128
                emvStep % 2
                // Kotlin property syntax for the AIDL getter, which yields the IBinder that is
                // wrapped below.
                serviceManager.emv
            } catch (e2: RemoteException) {
                e2.printStackTrace()
                callback.onError(-536674302)
                return
            }

            try {
                // asInterface wraps the binder in a proxy. Extending ISearchCardListener.Stub lets
                // the service call these methods back over binder.
                IEMV.Stub.asInterface(binder).searchCard(options, object : ISearchCardListener.Stub() {
                    // decodeCounterA and decodeCounterB belong to decodeLogString, while
                    // callCounterA and callCounterB belong to the event methods. All four are kept
                    // within 0..127 by % 128 when written.
                    private var decodeCounterA = 0
                    private var decodeCounterB = 1
                    private var callCounterA = 0
                    // lengthSeed, charSeed and offsetSeed never change. They feed hashValue,
                    // beginDecode and the XOR_MASK arithmetic in decodeLogString.
                    private val lengthSeed = 1778631680
                    private val charSeed = 1699288856
                    private var callCounterB = 1
                    // decodeLogString reads shortTable only when the byte-table path finds no
                    // bytes, and reads byteTable otherwise.
                    private val shortTable: ShortArray? = null
                    private val offsetSeed = 196750466
                    private val byteTable = byteArrayOf()

                    // Reports result 1 with no data and moves callCounterB both before and after
                    // the callback.
                    override fun onCardInsert() {
                        2 % 2
                        val insertStep = callCounterA + 69
                        callCounterB = insertStep % 128
                        insertStep % 2
                        callback.onSuccess(1, null)
                        val doneStep = callCounterA + 29
                        callCounterB = doneStep % 128
                        doneStep % 2
                    }

                    // The result code depends on the parity of callCounterB + 3: odd sends 3, even
                    // sends 2. For example, callCounterB 1 gives 4, so 2 is sent, and callCounterB
                    // 0 gives 3, so 3 is sent.
                    override fun onCardTapped() {
                        2 % 2
                        val tapStep = callCounterB + 3
                        callCounterA = tapStep % 128
                        val tapParity = tapStep % 2
                        if (tapParity != 0) {
                            callback.onSuccess(3, null)
                        } else {
                            callback.onSuccess(2, null)
                        }
                        val doneStep = callCounterA + 41
                        callCounterB = doneStep % 128
                        doneStep % 2
                    }

                    // Logs a decoded tag and message, then routes the track Bundle to
                    // FeitianDevice, or falls back to a plain result code.
                    override fun onCardSwiped(track: Bundle) {
                        2 % 2
                        // These five values are the decodeLogString inputs for the log tag, built
                        // from platform calls that return fixed values for these arguments.
                        val tagKey = (ViewConfiguration.getPressedStateDuration() shr 16).toByte()
                        val tagDelta = (View.MeasureSpec.makeMeasureSpec(0, 0) - 8).toShort()
                        val tagIndex = -1639573708 - TextUtils.indexOf("", "")
                        val tagOffset = KeyEvent.getModifierMetaStateMask().toByte() - 256561935
                        val tagLength = -79 - (ViewConfiguration.getMinimumFlingVelocity() shr 16)
                        val tagArr = arrayOfNulls<Any>(1)
                        decodeLogString(tagKey, tagDelta, tagIndex, tagOffset, tagLength, tagArr)
                        val tag = (tagArr[0] as String).intern()

                        // The second set of inputs produces the log message in the same way.
                        val msgKey = View.getDefaultSize(0, 0).toByte()
                        val msgDelta = (-41 - TextUtils.indexOf("", "", 0)).toShort()
                        val msgIndex = -1639573690 - ExpandableListView.getPackedPositionChild(0L)
                        val msgOffset = ExpandableListView.getPackedPositionType(0L) - 256561895
                        val msgLength = -79 - TextUtils.getOffsetAfter("", 0)
                        val msgArr = arrayOfNulls<Any>(1)
                        decodeLogString(msgKey, msgDelta, msgIndex, msgOffset, msgLength, msgArr)
                        // Both strings are interned before logging. The track Bundle itself is not
                        // logged.
                        Log.d(tag, (msgArr[0] as String).intern())

                        // device holds the callback cast to FeitianDevice, or null when the
                        // callback is some other OnSearchCardCallback.
                        val device: FeitianDevice?
                        if (callback is FeitianDevice) {
                            val current = callCounterB
                            val castStep = current + 23
                            callCounterA = castStep % 128
                            castStep % 2
                            device = callback
                            val castDoneStep = current + 43
                            callCounterA = castDoneStep % 128
                            castDoneStep % 2
                        } else {
                            device = null
                        }
                        // unit records whether handleCardBundle ran. null means the fallback
                        // result below must be sent.
                        val unit: Unit?
                        if (device != null) {
                            val handleStep = callCounterB + 29
                            callCounterA = handleStep % 128
                            handleStep % 2
                            // In this branch FeitianDevice consumes the track data itself, and no
                            // onSuccess call is made here.
                            device.handleCardBundle(track)
                            unit = Unit
                        } else {
                            unit = null
                        }
                        // Only non-FeitianDevice callbacks reach this point. Odd parity of
                        // callCounterB + 49 sends 5, even sends 3. For example, callCounterB 1
                        // gives 50, so 3 is sent.
                        if (unit == null) {
                            val fallbackStep = callCounterB + 49
                            callCounterA = fallbackStep % 128
                            val fallbackParity = fallbackStep % 2
                            callback.onSuccess(if (fallbackParity != 0) 5 else 3, null)
                            return
                        }
                    }

                    // Forwards the service's error code to callback.onError unchanged.
                    override fun onError(code: Int) {
                        2 % 2
                        val errorStep = callCounterB + 111
                        callCounterA = errorStep % 128
                        val errorParity = errorStep % 2
                        if (errorParity != 0) {
                            callback.onError(code)
                            throw NullPointerException()
                        }
                        callback.onError(code)
                    }

                    // Rebuilds an obfuscated string from the byte (or short) table into result[0].
                    private fun decodeLogString(
                        key: Byte,
                        delta: Short,
                        tableIndex: Int,
                        startOffset: Int,
                        encodedLength: Int,
                        result: Array<Any?>
                    ) {
                        2 % 2
                        // runner carries position, current, previous and count through the
                        // decoding loop below.
                        val runner = CommunicationRunner()
                        val builder = StringBuilder()
                        // A hash of -1 selects the byte-table path, where count is recomputed from
                        // the table. Any other value is used directly as the number of characters.
                        var count = hashValue(encodedLength, lengthSeed)
                        val usesByteTable: Int
                        if (count == -1) {
                            usesByteTable = 1
                        } else {
                            val step = decodeCounterA + 51
                            decodeCounterB = step % 128
                            step % 2
                            usesByteTable = 0
                        }
                        if (usesByteTable != 0) {
                            var bytes: ByteArray? = byteTable
                            if (bytes != null) {
                                val size = bytes.size
                                val converted = ByteArray(size)
                                for (k in 0 until size) {
                                    converted[k] = KernelError.transformByte(bytes[k])
                                }
                                bytes = converted
                            }
                            // The parity of decodeCounterA + 45 decides which of the two byte
                            // formulas produces count.
                            if (bytes != null) {
                                val step = decodeCounterA + 45
                                decodeCounterB = step % 128
                                count = if (step % 2 == 0) {
                                    ((byteTable[hashValue(tableIndex, offsetSeed)].toLong() / -640953777578064818L)
                                        .toInt().toByte().toInt() ushr (lengthSeed.toLong() xor XOR_MASK).toInt())
                                        .toByte().toInt()
                                } else {
                                    ((byteTable[hashValue(tableIndex, offsetSeed)].toLong() xor XOR_MASK).toInt().toByte()
                                        + (lengthSeed.toLong() xor XOR_MASK).toInt()).toByte().toInt()
                                }
                            } else {
                                // When no bytes are available, count comes from shortTable at an
                                // index shifted by the masked offsetSeed.
                                count = ((shortTable!![(offsetSeed.toLong() xor XOR_MASK).toInt() + tableIndex].toLong()
                                    xor XOR_MASK).toInt().toShort() + (lengthSeed.toLong() xor XOR_MASK).toInt())
                                    .toShort().toInt()
                            }
                        }
                        // A count of zero or less skips decoding, so result[0] receives an empty
                        // string.
                        if (count > 0) {
                            // The start position combines tableIndex, count and the masked
                            // offsetSeed. On the byte path, odd parity adds one more.
                            val start = tableIndex + count - 2 + (offsetSeed.toLong() xor XOR_MASK).toInt()
                            val adjust: Int
                            if (usesByteTable != 0) {
                                val step = decodeCounterA + 95
                                decodeCounterB = step % 128
                                adjust = if (step % 2 != 0) 1 else 0
                            } else {
                                adjust = 0
                            }
                            // beginDecode fills the first character into runner, then returns the
                            // builder so that character can be appended.
                            runner.position = start + adjust
                            (ConnectCallbackSteps.beginDecode(runner, startOffset, charSeed, builder) as StringBuilder)
                                .append(runner.current)
                            // Each later character is derived from the one before it, so previous
                            // must be set before the loop starts.
                            runner.previous = runner.current
                            var bytes: ByteArray? = byteTable
                            if (bytes != null) {
                                val size = bytes.size
                                val converted = ByteArray(size)
                                val step = decodeCounterB + 43
                                decodeCounterA = step % 128
                                if (step % 2 != 0) {
                                    2 % 4
                                }
                                var k = 0
                                while (k < size) {
                                    val loopStep = decodeCounterA + 65
                                    var wrapped = loopStep % 128
                                    decodeCounterB = wrapped
                                    if (loopStep % 2 == 0) {
                                        converted[k] = (bytes[k].toLong() - (-640953777578064818L)).toInt().toByte()
                                    } else {
                                        converted[k] = (bytes[k].toLong() xor XOR_MASK).toInt().toByte()
                                        k++
                                    }
                                    wrapped += 13
                                    decodeCounterA = wrapped % 128
                                    wrapped % 2
                                }
                                bytes = converted
                            }
                            // hasBytes fixes, for the whole loop, whether characters are read from
                            // byteTable or from shortTable.
                            val hasBytes = if (bytes != null) 1 else 0
                            runner.count = 1
                            // count starts at 1 because the first character is already appended. A
                            // count of 5 therefore adds 4 more, 5 in total.
                            while (runner.count < count) {
                                if (hasBytes != 0) {
                                    val step = decodeCounterB + 93
                                    decodeCounterA = step % 128
                                    val next: Char
                                    if (step % 2 != 0) {
                                        val raw = (byteTable[runner.position].toLong() or XOR_MASK).toInt().toByte()
                                        next = (runner.previous.code ushr ((raw - delta).toByte().toInt() xor key.toInt())).toChar()
                                    } else {
                                        // position is decremented after the read, so this path
                                        // walks the table backwards.
                                        val raw = (byteTable[runner.position--].toLong() xor XOR_MASK).toInt().toByte()
                                        next = (runner.previous.code + ((raw + delta).toByte().toInt() xor key.toInt())).toChar()
                                    }
                                    runner.current = next
                                } else {
                                    val raw = (shortTable!![runner.position--].toLong() xor XOR_MASK).toInt().toShort()
                                    runner.current = (runner.previous.code + ((raw + delta).toShort().toInt() xor key.toInt())).toChar()
                                }
                                builder.append(runner.current)
                                runner.previous = runner.current
                                runner.count++
                            }
                        }
                        // This runs on every path, so the slot always holds a String for the
                        // caller's cast.
                        result[0] = builder.toString()
                    }
                })
            } catch (e2: RemoteException) {
                e2.printStackTrace()
                callback.onError(-536674302)
                return
            }
            val endStep = stateIndexB + 119
            stateIndexA = endStep % 128
            if (endStep % 2 == 0) {
                @Suppress("DIVISION_BY_ZERO")
                val unused = 16 / 0
            }
            return
        }
        callback.onError(-536674303)
    }

    // Rebuilds an obfuscated string by pairwise lookups in the character table into result[0].
    private fun decodeString(input: String, outputLength: Int, keyByte: Byte, result: Array<Any?>) {
        2 % 2
        val entryStep = seqCounterA + 25
        seqCounterB = entryStep % 128
        if (entryStep % 2 == 0) {
            throw NullPointerException()
        }
        val inputChars = input.toCharArray()
        val state = KernelOnlyState()
        // Works on a transformed copy, leaving encodedChars unchanged for the next call.
        val table = encodedChars
        val encChars: CharArray?
        if (table != null) {
            val length = table.size
            encChars = CharArray(length)
            for (idx in 0 until length) {
                encChars[idx] = KernelTransactionData.transformChar(table[idx])
            }
        } else {
            encChars = table
        }
        // dimension.code is the row width for every row-major index below.
        val dimension = KernelTransactionData.transformChar(xorKey)
        val outChars = CharArray(outputLength)
        val maxIdx: Int
        // An odd length leaves the last character out of the pairs and only shifts it by keyByte.
        // For length 13, maxIdx is 12, pairs cover 0..11, and index 12 is handled alone.
        if (outputLength % 2 != 0) {
            maxIdx = outputLength - 1
            outChars[maxIdx] = (inputChars[maxIdx].code - keyByte).toChar()
        } else {
            maxIdx = outputLength
        }
        // Pair processing needs at least one full pair, meaning maxIdx of 2 or more.
        if (maxIdx > 1) {
            val loopStep = seqCounterA + 121
            seqCounterB = loopStep % 128
            loopStep % 2
            state.index = 0
            while (state.index < maxIdx) {
                state.first = inputChars[state.index]
                state.second = inputChars[state.index + 1]
                // Identical characters in a pair skip the table and are only shifted by keyByte.
                if (state.first == state.second) {
                    val pairStep = seqCounterA + 27
                    seqCounterB = pairStep % 128
                    pairStep % 2
                    outChars[state.index] = (state.first.code - keyByte).toChar()
                    outChars[state.index + 1] = (state.second.code - keyByte).toChar()
                } else if (KernelSDK.Builder.locatePair(
                        state, state, dimension, state, state, dimension,
                        state, state, dimension, state, state, dimension, state
                    ) == state.secondColumn
                ) {
                    // When locatePair's result matches secondColumn, pairIndex supplies the first
                    // index, while the second uses secondRow and secondColumn directly.
                    val idx1 = CardListenerSteps.pairIndex(
                        state, state, dimension, dimension, state, state,
                        dimension, dimension, state, dimension, state
                    )
                    val idx2 = state.secondRow * dimension.code + state.secondColumn
                    outChars[state.index] = encChars!![idx1]
                    outChars[state.index + 1] = encChars[idx2]
                } else if (state.firstRow == state.secondRow) {
                    // Same row: both columns move one step left and wrap around. With dimension 5,
                    // column 0 becomes (0 + 5 - 1) % 5 = 4.
                    val rowStep = seqCounterA + 55
                    seqCounterB = rowStep % 128
                    rowStep % 2
                    state.firstColumn = (state.firstColumn + dimension.code - 1) % dimension.code
                    state.secondColumn = (state.secondColumn + dimension.code - 1) % dimension.code
                    val idx1 = state.firstRow * dimension.code + state.firstColumn
                    val idx2 = state.secondRow * dimension.code + state.secondColumn
                    outChars[state.index] = encChars!![idx1]
                    outChars[state.index + 1] = encChars[idx2]
                } else {
                    // Different rows and columns: each character keeps its own row but takes the
                    // other's column.
                    val idx1 = state.firstRow * dimension.code + state.secondColumn
                    val idx2 = state.secondRow * dimension.code + state.firstColumn
                    outChars[state.index] = encChars!![idx1]
                    outChars[state.index + 1] = encChars[idx2]
                }
                state.index += 2
            }
        }
        // The final XOR runs over all outputLength characters, including an odd trailing one.
        for (z in 0 until outputLength) {
            outChars[z] = (outChars[z].code xor 0x359a).toChar()
        }
        result[0] = String(outChars)
    }

    /**
     * Called from init. Calling it again replaces encodedChars with a new array and resets xorKey
     * to the same value.
     */
    @JvmStatic
    internal fun initTables() {
        encodedChars = charArrayOf()
        xorKey = '\u63df'
    }
}
