/*
 * Drives a wangpos BankCard reader as a WeldariaDeviceManager. The BankCard is created on the IO
 * dispatcher, so every call goes through a nullable reference and does nothing until it is set.
 * activate2(true) blocks in two loops: it reopens the reader until it returns 0, then polls
 * detection until it returns 7. transceive then exchanges APDUs through one shared response
 * buffer.
 */
package io.weldaria.softpos.kernelsdk.nfc.devices

import android.app.Activity
import android.content.Context

import strings.decode.state.IndexHolder

import io.weldaria.softpos.kernelsdk.WordTransform
import io.weldaria.softpos.kernelsdk.nfc.CardListener
import io.weldaria.softpos.kernelsdk.nfc.WeldariaDeviceManager
import io.weldaria.softpos.kernelsdk.utils.CellSignal
import io.weldaria.spin.rand.Cipher

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

import wangpos.sdk4.libbasebinder.BankCard

class WiseasyV2Device(context: Context) : WeldariaDeviceManager() {


    private val device_Name: String = decode(0, 0.toChar(), 15).intern()

    override fun getDeviceName(): String = device_Name

    /**
     * Shared by transceive and the detection loop, so each call overwrites the last result;
     * transceive returns a copy of the bytes it received.
     */
    private val responseBuffer = ByteArray(1024)
    /**
     * One-element in/out length: it is set to the buffer capacity before a call and holds the
     * received byte count afterwards.
     */
    private val responseLength = IntArray(1)
    private val job: CompletableJob = Job()
    private var openStatus: Byte = -1
    private var detectStatus: Byte = -1

    private var cardListener: CardListener? = null
    @Volatile
    private var bankCard: BankCard? = null

    init {
        // The constructor returns before the BankCard exists, and @Volatile makes the later
        // assignment visible to other threads. Until then transceive returns null and the status
        // fields fall back to -1.
        CoroutineScope(Dispatchers.IO).launch { bankCard = BankCard(context) }
    }


    override fun isAvailable(): Boolean {
        return true
    }

    override fun setCardListener(cardListener: CardListener?) {
        this.cardListener = cardListener
    }

    override fun transceive(data: ByteArray): ByteArray? {
        responseLength[0] = responseBuffer.size
        // For example, status 0 with responseLength[0] set to 2 yields a 2-byte copy; a missing
        // bankCard gives a null status, so the result is null.
        val status = bankCard?.sendAPDU(512, data, data.size, responseBuffer, responseLength)
        // Runs after every exchange whatever the status, and its result is ignored.
        bankCard?.piccDetect()
        return if (status == 0) responseBuffer.copyOfRange(0, responseLength[0]) else null
    }

    override fun bindActivity(activity: Activity?) {
        job.cancelChildren()
        openStatus =
            bankCard?.openCloseCardReader(2, 2)?.toByte() ?: -1
    }

    override fun activate2(activate: Boolean, bindActivity: Activity?) {
        if (activate) {
            // Retry until the reader reports it is open
            do {
                // While bankCard is null this reads -1, so the loop keeps spinning without a pause
                // until the reader is created and reports 0.
                openStatus = bankCard?.openCloseCardReader(2, 1)?.toByte() ?: -1

            } while (openStatus.toInt() != 0)

            // Poll until a card is detected
            do {
                detectStatus = bankCard?.cardReaderDetact(
                    0, 2, 0, responseBuffer, responseLength, decode(15, 11217.toChar(), 4).intern()
                )?.toByte() ?: -1


                // This is also the loop's exit condition, so reportError is called exactly once,
                // just before the loop ends.
                if (detectStatus.toInt() == 7) {
                    cardListener?.reportError()
                }

            } while (detectStatus.toInt() != 7)
        } else {
            bindActivity(bindActivity)
        }
    }

    companion object {
        private val encodedChars = charArrayOf()
        private const val decodeKey = 6237995552582721221L

        // Decodes `length` characters of the encoded table starting at `offset`
        private fun decode(offset: Int, seed: Char, length: Int): String {
            // Each entry is passed through WordTransform.transform and then Cipher.mix with its
            // index, the key and the seed. Both loops end only if CellSignal.advance moves
            // holder.index up to length.
            val holder = IndexHolder()
            val words = LongArray(length)
            holder.index = 0
            while (holder.index < length) {
                val index = holder.index
                words[index] = Cipher.mix(WordTransform.transform(encodedChars[offset + index]), index, decodeKey, seed)
                CellSignal.advance(holder, holder)
            }
            val chars = CharArray(length)
            holder.index = 0
            while (holder.index < length) {
                // toInt().toChar() keeps only the low 16 bits of each mixed word.
                chars[holder.index] = words[holder.index].toInt().toChar()
                CellSignal.advance(holder, holder)
            }
            return String(chars)
        }
    }

}
