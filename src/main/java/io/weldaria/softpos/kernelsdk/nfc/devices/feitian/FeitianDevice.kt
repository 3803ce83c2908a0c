/*
 * Adapts a payment terminal's card readers to the kernel's WeldariaDeviceManager contract.
 * Construction binds the smartpos service, and its success callback supplies the contactless,
 * contact, magnetic and EMV reader instances. activate2(true) turns the device on and launches a
 * card search on an IO coroutine, with this object as the OnSearchCardCallback. onSuccess then
 * records which interface presented a card and tells the CardListener, and transceive routes APDUs
 * to the matching reader. onError restarts the search while the device is on, while bindActivity
 * (also reached through activate2(false)) turns it off, cancels the search and closes the NFC and
 * IC readers.
 */
package io.weldaria.softpos.kernelsdk.nfc.devices.feitian

import android.app.Activity
import android.content.Context
import android.media.AudioTrack
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import com.ftpos.library.smartpos.emv.Emv
import com.ftpos.library.smartpos.emv.OnSearchCardCallback
import com.ftpos.library.smartpos.emv.TrackData
import com.ftpos.library.smartpos.icreader.IcReader
import com.ftpos.library.smartpos.magreader.MagReader
import com.ftpos.library.smartpos.nfcreader.NfcReader
import com.ftpos.library.smartpos.servicemanager.OnServiceConnectCallback
import com.ftpos.library.smartpos.servicemanager.ServiceManager

import decoder.support.state.BlockCipherState
import decoder.support.state.BlockCipherStep
import decoder.support.state.ByteCipherState
import decoder.support.state.PairCipherState

import io.weldaria.softpos.kernelsdk.KernelSDK
import io.weldaria.softpos.kernelsdk.KernelState
import io.weldaria.softpos.kernelsdk.KernelTransactionData
import io.weldaria.softpos.kernelsdk.VasMerchant
import io.weldaria.softpos.kernelsdk.CardListenerSteps
import io.weldaria.softpos.kernelsdk.data.CardType
import io.weldaria.softpos.kernelsdk.nfc.CardListener
import io.weldaria.softpos.kernelsdk.nfc.WeldariaDeviceManager
import io.weldaria.softpos.kernelsdk.nfc.ReaderException
import io.weldaria.softpos.kernelsdk.utils.KernelLogger
import io.weldaria.spin.TransactionSequenceCounter

import kotlin.math.sign

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class FeitianDevice(val context: Context) : WeldariaDeviceManager(), OnSearchCardCallback {

    /**
     * Gates the callbacks: onSuccess, the retry in onError and handleCardBundle all return early
     * while this is false. Only activate2(true) sets it, and only bindActivity clears it.
     */
    private var enabled = false
    private var cardListener: CardListener? = null
    /**
     * Chooses the reader that transceive uses. Each activation resets it to UNDETERMINED, so
     * transceive throws until a detection callback sets a concrete type.
     */
    private var cardType = CardType.UNDETERMINED
    /**
     * Decoded once at construction; getDeviceName returns this cached, interned value.
     */
    private val deviceName = (decode(intArrayOf(), null, true)).intern()
    /**
     * Parent of every search coroutine. bindActivity cancels only its children, so the job itself
     * stays active and scope can launch again on the next activation.
     */
    private val job: CompletableJob = Job()
    private val scope = CoroutineScope(Dispatchers.IO + job)
    /**
     * The reader fields stay null until the service binding's onSuccess assigns them. transceive
     * treats a null reader as return code 1, which ends in a ReaderException.
     */
    private var nfcReader: NfcReader? = null
    private var icReader: IcReader? = null
    private var magReader: MagReader? = null
    private var emvReader: Emv? = null

    init {
        ServiceManager.bindPosServer(context, object : OnServiceConnectCallback {
            private val firstRoundKey = '\u29ec'
            private val firstRoundMask = '\uf32c'
            private val secondRoundKey = '\u5ee6'
            private val secondRoundMask = '\uef50'

            override fun onSuccess() {
                nfcReader = NfcReader.getInstance(context)
                icReader = IcReader.getInstance(context)
                magReader = MagReader.getInstance(context)
                emvReader = Emv.getInstance(context)
            }

            // On a failed bind, the readers are never assigned. The failure code p0 is logged
            // after a decoded message, under a decoded tag.
            override fun onFail(p0: Int) {
                val tag = decodeBlocks(
                    "",
                    ViewConfiguration.getZoomControlsTimeout().sign + 23
                ).intern()
                Log.e(
                    tag,
                    "${decodeBlocks("", 4 - (ViewConfiguration.getFadingEdgeLength() shr 16)).intern()}$p0"
                )
            }

            // Decodes a string stored as 16-round enciphered character pairs
            private fun decodeBlocks(text: String?, length: Int): String {
                // Works on two characters at a time and runs 16 rounds per pair. sum starts at
                // 58224 and drops by 40503 each round, so it is 17721 in the second round and
                // -22782 in the third.
                val input = text?.toCharArray()
                val state = BlockCipherState()
                val output = CharArray(input!!.size)
                state.index = 0
                val block = CharArray(2)
                while (state.index < input.size) {
                    block[0] = input[state.index]
                    block[1] = input[state.index + 1]
                    var sum = 58224
                    for (round in 0 until 16) {
                        val high = block[1]
                        val low = block[0]
                        // The second character of the pair is recomputed first, from the first
                        // one. The first is then recomputed from that new value (next), so
                        // swapping these two steps would change every result.
                        val next = WeldariaDeviceManager.unmixRound(
                            high,
                            (low.code + sum) xor ((low.code shl 4) +
                                ((firstRoundMask.code.toLong() xor 0x604feeac9d84220aL).toInt() and 0xFFFF)),
                            low.code ushr 5,
                            firstRoundKey
                        )
                        block[1] = next
                        block[0] = WeldariaDeviceManager.unmixRound(
                            block[0],
                            (next.code + sum) xor ((next.code shl 4) +
                                ((secondRoundMask.code.toLong() xor 0x604feeac9d84220aL).toInt() and 0xFFFF)),
                            next.code ushr 5,
                            secondRoundKey
                        )
                        sum -= 40503
                    }
                    output[state.index] = block[0]
                    output[state.index + 1] = block[1]
                    // The loop ends only once advance has moved state.index past the input.
                    BlockCipherStep.advance(state, state)
                }
                // Only the first length decoded characters are returned, so length picks a prefix
                // of the decoded pair output.
                return String(output, 0, length)
            }
        })
    }

    override fun getDeviceName(): String {
        return deviceName
    }

    /**
     * The reader writes into a fixed 1024-byte buffer and stores the reply length in rspLen[0].
     * Only that many bytes are returned; for example, a reported length of 2 gives a two-byte
     * array.
     */
    override fun transceive(command: ByteArray): ByteArray {
        val ret: Int
        val rspLen = intArrayOf(0)
        val rspData = ByteArray(1024)
        when (cardType) {
            CardType.CONTACTLESS -> {
                ret = nfcReader?.sendApduCustomer(command, command.size, rspData, rspLen) ?: 1
            }

            CardType.MAGNETIC -> {
                // For a magnetic card no APDU is exchanged. ret takes Log.e's return value, the
                // number of bytes written, so a non-zero count leads to the ReaderException below.
                ret = Log.e(
                    decodeGrid(
                        "",
                        (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 24,
                        (78 - View.resolveSize(0, 0)).toByte()
                    ).intern(),
                    decodeGrid(
                        "",
                        16 - ExpandableListView.getPackedPositionForChild(0, 0).sign,
                        (52 - View.getDefaultSize(0, 0)).toByte()
                    ).intern()
                )
            }

            CardType.CONTACT -> {
                ret = icReader?.sendApduCustomer(command, command.size, rspData, rspLen) ?: 1
            }

            else -> {
                // Reached when no card type has been recorded since the last activation.
                throw ReaderException(decode(intArrayOf(), "", true).intern())
            }
        }
        // Every non-zero status, whether from a reader or the null-reader fallback of 1, becomes a
        // ReaderException whose message is the code as text.
        if (ret != 0) {
            throw ReaderException("$ret")
        }

        return rspData.copyOfRange(0, rspLen[0])
    }

    override fun isAvailable(): Boolean {
        // Reports true whether or not the service binding has succeeded.
        return true
    }

    override fun setCardListener(listener: CardListener?) {
        this.cardListener = listener
    }

    override fun onSuccess(p0: Int, p1: TrackData?) {
        // Detections that arrive after bindActivity are ignored, so cardType cannot change while
        // the device is off.
        if (!enabled)
            return
        // Maps search codes to types: 1 is contact, 2 is contactless, 3 is magnetic, and any other
        // code leaves the type undetermined.
        cardType = when (p0) {
            1 -> CardType.CONTACT
            2 -> CardType.CONTACTLESS
            3 -> CardType.MAGNETIC
            else -> CardType.UNDETERMINED
        }
        // Magnetic detections skip both the listener notification and the log line.
        if (cardType != CardType.MAGNETIC) {
            // The listener receives the raw code p0, not the mapped type. For example, p0 = 2 sets
            // CONTACTLESS and calls onCardDetected(2), unless p0 equals the undetermined id.
            if (p0 != CardType.UNDETERMINED.id) {
                cardListener?.onCardDetected(p0)
            }
            val suffix = decodeGrid(
                "",
                View.MeasureSpec.getMode(0) + 5,
                (SystemClock.elapsedRealtime().sign - 1).toByte()
            ).intern()
            // The log line joins a decoded prefix, the code, a decoded separator and the track
            // data.
            KernelLogger.info("${decode(intArrayOf(), "", true).intern()}$p0$suffix$p1")
        }
    }

    override fun onError(p0: Int) {
        val prefix = decodeGrid(
            "",
            MotionEvent.axisFromString("") + 24,
            (101 - Gravity.getAbsoluteGravity(0, 0)).toByte()
        ).intern()
        KernelLogger.info("$prefix$p0 ")
        // While enabled, any search error goes back through activate2(true, null), which resets
        // cardType and launches a fresh search. Searching therefore repeats until bindActivity
        // clears enabled.
        if (enabled)
            activate2(true, null)
    }

    override fun bindActivity(p0: Activity?) {
        // The activity argument is not used. Only the NFC and IC readers are closed here.
        enabled = false
        job.cancelChildren()
        nfcReader?.close()
        icReader?.close()
    }

    /**
     * Marks the current card as magnetic and copies selected entries of the incoming bundle into
     * returnBundle. String values are copied under decoded keys, and each absent key is skipped by
     * the ?.let. Does nothing while the device is off.
     */
    fun handleCardBundle(bundle: Bundle) {
        if (!enabled)
            return
        cardType = CardType.MAGNETIC
        val returnBundle = Bundle()
        bundle.getString(
            (decode(
                intArrayOf(),
                "",
                true
            )).intern()
        )?.let {
            returnBundle.putString((decode(
                intArrayOf(),
                "",
                true
            )).intern(), it)
        }
        bundle.getString(
            (decode(
                intArrayOf(),
                "",
                false
            )).intern()
        )?.let {
            returnBundle.putString((decode(
                intArrayOf(),
                "",
                true
            )).intern(), it)
        }
        bundle.getString(
            (decode(
                intArrayOf(),
                "",
                false
            )).intern()
        )?.let {
            returnBundle.putString((decode(
                intArrayOf(),
                "",
                false
            )).intern(), it)
        }
        bundle.getString(
            (decode(
                intArrayOf(),
                "",
                false
            )).intern()
        )?.let {
            returnBundle.putString((decode(
                intArrayOf(),
                "",
                false
            )).intern(), it)
        }
        bundle.getString(
            decodeGrid(
                "",
                (ViewConfiguration.getTapTimeout() shr 16) + 6,
                (TextUtils.getOffsetAfter("", 0) + 54).toByte()
            ).intern()
        )?.let {
            returnBundle.putString(
                decodeGrid(
                    "",
                    TextUtils.indexOf("", '0') + 7,
                    (54 - (KeyEvent.getMaxKeyCode() shr 16)).toByte()
                ).intern(), it
            )
        }
        val flingLength = (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 6
        val maxVolume = AudioTrack.getMaxVolume()
        // Yields 1, 0 or -1 from the sign of the maximum volume; this is added to 107 to form the
        // decoding offset for the next key.
        val volumeSign = if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1
        bundle.getString(decodeGrid("", flingLength, (volumeSign + 107).toByte()).intern())
            ?.let {
                returnBundle.putString(
                    decodeGrid(
                        "",
                        6 - ExpandableListView.getPackedPositionType(0L),
                        (View.MeasureSpec.getSize(0) + 54).toByte()
                    ).intern(), it
                )
            }
        // Four keys whose values are copied as ints rather than strings.
        val intKeys = listOf(
            decodeGrid(
                "",
                15 - TextUtils.getTrimmedLength(""),
                (46 - TextUtils.indexOf("", "")).toByte()
            ).intern(),
            decodeGrid(
                "",
                15 - (ViewConfiguration.getTapTimeout() shr 16),
                (View.MeasureSpec.getMode(0) + 2).toByte()
            ).intern(),
            decodeGrid(
                "",
                15 - KeyEvent.normalizeMetaState(0),
                (93 - TextUtils.indexOf("", "", 0, 0)).toByte()
            ).intern(),
            decode(intArrayOf(), "", false).intern()
        )
        for (key in intKeys) {
            // The containsKey check keeps missing keys out of returnBundle. Calling getInt on an
            // absent key would otherwise write its default of 0.
            if (bundle.containsKey(key)) {
                returnBundle.putInt(key, bundle.getInt(key))
            }
        }
    }

    override fun activate2(isOnload: Boolean, activity: Activity?) {
        // true starts a session and false ends it, through bindActivity with the given activity.
        if (isOnload) {
            val packedGroup = ExpandableListView.getPackedPositionForGroup(0)
            KernelLogger.info(
                decodeGrid(
                    "",
                    KeyEvent.getModifierMetaStateMask().toByte() + 27,
                    (packedGroup.sign + 98).toByte()
                ).intern()
            )
            enabled = true
            cardType =
                CardType.UNDETERMINED
            // Launching in scope makes the search a child of job, so bindActivity can cancel it
            // through cancelChildren.
            scope.launch {
                FeitianOnCardSearch.searchCard2(context, this@FeitianDevice)
            }
        } else {
            bindActivity(activity)
        }
    }

    companion object {
        /**
         * Both tables are mapped character by character before use, through decodeTableChar and
         * decodeGridChar.
         */
        private val byteCipherTable = charArrayOf()
        private val gridTable = charArrayOf()
        private const val GRID_SEED = '\u63dd'

        // Decodes a string from a slice of the character table, optionally chained, rotated, reversed and shifted
        private fun decode(params: IntArray, str: String?, reverse: Boolean): String {
            val bytes = str?.toByteArray(charset(""))
            val state = ByteCipherState()
            // The params layout is start index in the table, character count, per-character shift
            // and rotation amount, in that order.
            val start = params[0]
            val length = params[1]
            val shift = params[2]
            val rotation = params[3]
            // The whole table is mapped on each call; then length characters starting at start are
            // taken as the working text.
            val table = CharArray(byteCipherTable.size) {
                TransactionSequenceCounter.decodeTableChar(byteCipherTable[it])
            }
            var chars = CharArray(length)
            System.arraycopy(table, start, chars, 0, length)
            if (bytes != null) {
                val chained = CharArray(length)
                state.index = 0
                var previous = '\u0000'
                while (state.index < length) {
                    if (bytes[state.index] == 1.toByte()) {
                        chained[state.index] = KernelState.PinRequested.unchainMaskedChar(chars[state.index], previous)
                    } else {
                        chained[state.index] = VasMerchant.unchainChar(chars[state.index], previous)
                    }
                    previous = chained[state.index]
                    KernelState.PinRequested.advanceIndex(state, state)
                }
                chars = chained
            }
            // Rotates left by rotation places. With length 5 and rotation 2, split is 3, so
            // "abcde" becomes "cdeab".
            if (rotation > 0) {
                val copy = CharArray(length)
                System.arraycopy(chars, 0, copy, 0, length)
                val split = length - rotation
                System.arraycopy(copy, 0, chars, split, rotation)
                System.arraycopy(copy, rotation, chars, 0, split)
            }
            // Reversal runs after rotation, so the order of the steps is chain, rotate, reverse,
            // shift.
            if (reverse) {
                val reversed = CharArray(length)
                state.index = 0
                while (state.index < length) {
                    reversed[state.index] = chars[length - state.index - 1]
                    state.index++
                }
                chars = reversed
            }
            // Subtracts the shift from each character code; for example, code 101 with shift 3
            // becomes 98.
            if (shift > 0) {
                state.index = 0
                while (state.index < length) {
                    chars[state.index] = (chars[state.index].code - params[2]).toChar()
                    state.index++
                }
            }
            return String(chars)
        }

        // Decodes a string enciphered pairwise against a square character grid
        private fun decodeGrid(text: String?, length: Int, offset: Byte): String {
            val input = text?.toCharArray()
            val state = PairCipherState()
            // The grid width is not a parameter: it is the code of GRID_SEED after mapping, and it
            // is used as the row stride for every index.
            val grid = CharArray(gridTable.size) { KernelTransactionData.decodeGridChar(gridTable[it]) }
            val width = KernelTransactionData.decodeGridChar(GRID_SEED)
            val output = CharArray(length)
            val pairEnd: Int
            // An odd length leaves one trailing character outside the pairs, and it is decoded by
            // subtracting offset alone. For example, with length 7, pairEnd is 6 and the pairs are
            // (0,1), (2,3) and (4,5).
            if (length % 2 != 0) {
                pairEnd = length - 1
                output[pairEnd] = (input!![pairEnd].code - offset).toChar()
            } else {
                pairEnd = length
            }
            if (pairEnd > 1) {
                state.index = 0
                while (state.index < pairEnd) {
                    state.firstChar = input!![state.index]
                    state.secondChar = input[state.index + 1]
                    // A pair of identical characters is not looked up in the grid; both characters
                    // are only lowered by offset.
                    if (state.firstChar == state.secondChar) {
                        output[state.index] = (state.firstChar.code - offset).toChar()
                        output[state.index + 1] = (state.secondChar.code - offset).toChar()
                    } else if (KernelSDK.Builder.locatePair(
                            state, state, width, state, state, width, state, state, width, state, state, width, state
                        ) == state.secondColumn
                    ) {
                        // This branch runs when locatePair's result equals the second column. The
                        // first index comes from sameColumnIndex, and the second is the second
                        // character's own cell, row times width plus column.
                        val first = CardListenerSteps.sameColumnIndex(
                            state, state, width, width, state, state, width, width, state, width, state
                        )
                        val second = state.secondRow * width.code + state.secondColumn
                        output[state.index] = grid[first]
                        output[state.index + 1] = grid[second]
                    } else if (state.firstRow == state.secondRow) {
                        // In the same row, each column moves one step left with wraparound: adding
                        // width - 1 before the modulo keeps it non-negative. With width 8, column
                        // 0 becomes 7.
                        state.firstColumn = (state.firstColumn + width.code - 1) % width.code
                        state.secondColumn = (state.secondColumn + width.code - 1) % width.code
                        val first = state.firstRow * width.code + state.firstColumn
                        val second = state.secondRow * width.code + state.secondColumn
                        output[state.index] = grid[first]
                        output[state.index + 1] = grid[second]
                    } else {
                        // Otherwise the rows are kept and the columns are swapped, so each
                        // character takes the cell at its own row and the other character's
                        // column.
                        val first = state.firstRow * width.code + state.secondColumn
                        val second = state.secondRow * width.code + state.firstColumn
                        output[state.index] = grid[first]
                        output[state.index + 1] = grid[second]
                    }
                    state.index += 2
                }
            }
            for (i in 0 until length) {
                // Every output character, including an odd trailing one, is XORed with 0x359a as
                // the final step.
                output[i] = (output[i].code xor 0x359a).toChar()
            }
            return String(output)
        }
    }
}
