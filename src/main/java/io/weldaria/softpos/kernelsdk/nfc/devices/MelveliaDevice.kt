/*
 * Adapts a POSDeviceManager terminal, with contactless, contact and magnetic stripe readers, to
 * the WeldariaDeviceManager interface. The constructor fetches the three reader handles on
 * Dispatchers.IO and waits for them; activate2 then listens on all three readers at once, and
 * whichever reports a card sets cardType. transceive reads cardType to pick the contact or
 * contactless channel, and bindActivity resets it. The device name is an embedded string decoded
 * once by the private decode routine.
 */
package io.weldaria.softpos.kernelsdk.nfc.devices

import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import com.melvelia.basesdk.POSDeviceManager
import com.melvelia.basesdk.device.icc.ICCCardDevice
import com.melvelia.basesdk.device.icc.ICCCardSearchResult
import com.melvelia.basesdk.device.icc.OnICCCardHandlerListener
import com.melvelia.basesdk.device.msr.MSRDevice
import com.melvelia.basesdk.device.picc.OnPICCCardHandleListener
import com.melvelia.basesdk.device.picc.PICCCardDevice
import com.melvelia.basesdk.device.picc.PICCCardSearchResult
import io.weldaria.softpos.kernelsdk.`KernelCrashReporting$createSentry8$1`
import io.weldaria.softpos.kernelsdk.data.CardType
import io.weldaria.softpos.kernelsdk.nfc.CardListener
import io.weldaria.softpos.kernelsdk.nfc.WeldariaDeviceManager
import io.weldaria.spin.TransactionSequenceCounter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import strings.cipher.state.BlockState

class MelveliaDevice(context: Context) : WeldariaDeviceManager() {
    @JvmField
    var context: Context
    /**
     * Built once per instance while the constructor runs; decode writes into out[0], which is then
     * cast and interned.
     */
    private val tag = run {
        val out = arrayOfNulls<Any>(1)
        decode(
            intArrayOf(991632735, 1722486779, -1869718758, 1713247052, 453855033, -942189112, -1908144836, -1068189949),
            13 - (KeyEvent.getMaxKeyCode() shr 16),
            out
        )
        (out[0] as String).intern()
    }
    /**
     * Shared with the reader callbacks and ByteDecoder, which set it when a card is found;
     * transceive branches on it.
     */
    internal var cardType = CardType.UNDETERMINED
    private lateinit var piccDevice: PICCCardDevice
    private lateinit var iccDevice: ICCCardDevice
    private lateinit var msrDevice: MSRDevice
    private lateinit var posManager: POSDeviceManager
    internal var cardListener: CardListener? = null

    init {
        this.context = context
        cardType = CardType.UNDETERMINED
        // The device handles are assigned on Dispatchers.IO. The constructor waits for this
        // block, so transceive, activate2 and bindActivity see the assigned lateinit fields.
        runBlocking(Dispatchers.IO) {
            posManager = POSDeviceManager.getInstance()
            piccDevice = posManager.piccCardDevice
            iccDevice = posManager.iccCardDevice
            msrDevice = posManager.msrDevice
        }

    }

    override fun getDeviceName(): String {
        return tag
    }

    /**
     * Only CONTACT goes to the contact reader; every other value, including UNDETERMINED and
     * MAGNETIC, sends the command over the contactless card channel.
     */
    override fun transceive(command: ByteArray): ByteArray {
        return when (cardType) {
            CardType.CONTACT -> iccDevice.cpuCardHandler.transmit(command)
            else -> piccDevice.cpuCard.transmit(command)
        }
    }

    override fun isAvailable(): Boolean {
        return true
    }

    override fun setCardListener(listener: CardListener?) {
        this.cardListener = listener
    }

    override fun activate2(isActivated: Boolean, activity: Activity?) {
        if (isActivated) {
            // The three listeners run at the same time, each with a timeout of 60000 in the units
            // the library uses.
            piccDevice.listenForCard(object : OnPICCCardHandleListener() {
                override fun handleCardReaderResult(result: Int, cardSearchResult: PICCCardSearchResult?) {
                    // On result 1 the contactless card is connected before the listener is given
                    // the card type id through onError.
                    if (result == 1) {
                        cardType = CardType.CONTACTLESS
                        val picc = piccDevice
                        picc.cpuCard.connect()
                        cardListener?.onError(CardType.CONTACTLESS.id)
                    }

                }
            }, 60000)
            iccDevice.listenForCard(object : OnICCCardHandlerListener() {
                override fun handleCardReaderResult(result: Int, cardSearchResult: ICCCardSearchResult?) {
                    if (result == 1) {
                        cardType = CardType.CONTACT
                        iccDevice.cpuCardHandler.connect()
                        cardListener?.onError(CardType.CONTACT.id)
                    }
                }
            }, 60000)
            // Swipes are handled by ByteDecoder, which holds this device so it can set cardType to
            // MAGNETIC.
            msrDevice.listenForSwipe(ByteDecoder(this), 60000)
        } else {
            bindActivity(activity)
        }
    }

    /**
     * Resetting cardType to UNDETERMINED sends later transceive calls down the contactless path;
     * the contactless card is then disconnected and its listen cancelled.
     */
    override fun bindActivity(activity: Activity?) {
        cardType = CardType.UNDETERMINED
        piccDevice.cpuCard.disconnect()
        piccDevice.cancel()
    }

    private companion object {
        // subkeys for decode()
        private val keySchedule = IntArray(18)

        // Decodes an embedded string block by block; the result goes to out[0].
        private fun decode(encoded: IntArray, size: Int, out: Array<Any?>) {
            val state = BlockState()
            val block = CharArray(4)
            val decoded = CharArray(encoded.size * 2)
            // Each call rebuilds the subkeys from keySchedule through unmaskWord, so permuteKeys
            // works on an array built for this call and keySchedule itself is never passed to it.
            val unmasked = IntArray(keySchedule.size) { `KernelCrashReporting$createSentry8$1`.unmaskWord(keySchedule[it]) }
            val length = unmasked.size
            val subkeys = IntArray(length)
            val source = IntArray(keySchedule.size) { `KernelCrashReporting$createSentry8$1`.unmaskWord(keySchedule[it]) }
            System.arraycopy(source, 0, subkeys, 0, length)
            state.index = 0
            // Each pass takes the ints at index and index + 1 and writes four chars, so eight
            // encoded ints fill a 16-char buffer before size trims it.
            while (state.index < encoded.size) {
                block[0] = (encoded[state.index] shr 16).toChar()
                block[1] = encoded[state.index].toChar()
                block[2] = (encoded[state.index + 1] shr 16).toChar()
                block[3] = encoded[state.index + 1].toChar()
                state.left = (block[0].code shl 16) + block[1].code
                state.right = (block[2].code shl 16) + block[3].code
                BlockState.permuteKeys(subkeys)
                // Each round XORs left with its subkey, mixRound combines roundFunction of that
                // value with the state, the old right becomes left and the mixed value becomes
                // right.
                for (round in 0 until 16) {
                    state.left = state.left xor subkeys[round]
                    val mixed = `DspreadDevice$posServiceListener$1`.mixRound(
                        state, BlockState.roundFunction(state.left), state, state
                    )
                    state.left = state.right
                    state.right = mixed
                }
                // This swap undoes the exchange made by the last round before the final two
                // subkeys are applied.
                val swapped = state.left
                state.left = state.right
                state.right = swapped
                state.right = state.right xor subkeys[16]
                state.left = state.left xor subkeys[17]
                block[0] = (state.left ushr 16).toChar()
                block[1] = state.left.toChar()
                block[2] = (state.right ushr 16).toChar()
                block[3] = state.right.toChar()
                BlockState.permuteKeys(subkeys)
                decoded[state.index * 2] = block[0]
                decoded[state.index * 2 + 1] = block[1]
                decoded[state.index * 2 + 2] = block[2]
                decoded[state.index * 2 + 3] = block[3]
                TransactionSequenceCounter.advanceBlock(state, state)
            }
            // size may be shorter than the buffer; a size larger than it makes the String
            // constructor throw IndexOutOfBoundsException.
            out[0] = String(decoded, 0, size)
        }
    }
}
