/*
 * Connects a card-reader SDK to WeldariaDeviceManager and exchanges APDUs with the card it finds.
 * With reset set, activate2 starts an IO coroutine that opens the contactless reader and polls it
 * until a card is found or detection fails. Otherwise it calls bindActivity, which stops polling,
 * removes the card, closes the reader and clears cardType. transceive sends each APDU to the
 * reader that cardType names. cardType, readerEnabled and cardListener are shared between the
 * caller's thread and the polling coroutine, and the listener must be set before activation to
 * hear about a detection.
 */
package io.weldaria.softpos.kernelsdk.nfc.devices

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import com.pos.sdk.cardreader.POICardManager
import com.pos.sdk.cardreader.PosIccCardReader
import com.pos.sdk.cardreader.PosPiccCardReader
import com.pos.sdk.utils.PosByteArray
import io.weldaria.softpos.kernelsdk.data.CardType
import io.weldaria.softpos.kernelsdk.nfc.CardListener
import io.weldaria.softpos.kernelsdk.nfc.WeldariaDeviceManager
import io.weldaria.softpos.kernelsdk.nfc.ReaderException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import strings.decoding.state.DecodeCursor
import strings.decoding.state.DecodeCursorStep

class KozenDevice(context: Context) : WeldariaDeviceManager() {
    /**
     * Computed once per instance by the companion's decode routine and interned; getDeviceName
     * only returns this cached value.
     */
    private val deviceName: String = run {
        val out = arrayOfNulls<Any>(1)
        decode(null, "", null, Color.green(0) + 127, out)
        (out[0] as String).intern()
    }
    private val cardManager: POICardManager = POICardManager.getDefault(context)
    /**
     * Both scopes share this parent, so cancelChildren in bindActivity stops their coroutines
     * while the job itself stays active for later launches.
     */
    private val job: CompletableJob = Job()
    private val ioScope = CoroutineScope(Dispatchers.IO + job)
    private val cleanupScope = CoroutineScope(Dispatchers.IO + job)
    /**
     * Chooses the reader in transceive; the poll loop sets it to CONTACTLESS and bindActivity
     * resets it to UNDETERMINED.
     */
    private var cardType: CardType = CardType.UNDETERMINED
    private val busy = AtomicBoolean(false)
    private val stopped = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    private val released = AtomicBoolean(false)
    private var cardListener: CardListener? = null
    /**
     * The poll loop runs while this is true; it is cleared on detection or by bindActivity.
     */
    private var readerEnabled = false

    private val iccCardReader: PosIccCardReader? = cardManager.iccCardReader
    private val piccCardReader: PosPiccCardReader? = cardManager.piccCardReader

    override fun getDeviceName(): String = deviceName

    /**
     * The reply is the response data followed by the status bytes: 3 data bytes plus a 2-byte
     * status give a 5-byte array, and with no data only the status comes back; an UNDETERMINED
     * type throws ReaderException.
     */
    override fun transceive(apdu: ByteArray): ByteArray {
        val rApdu = PosByteArray()
        val sw = PosByteArray()
        when (cardType) {
            CardType.CONTACTLESS -> piccCardReader?.transmitApdu(apdu, rApdu, sw)
            CardType.CONTACT -> iccCardReader?.transmitApdu(apdu, rApdu, sw)
            else -> {
                val out = arrayOfNulls<Any>(1)
                decode(null, "", null, 127 - TextUtils.getOffsetBefore("", 0), out)
                throw ReaderException((out[0] as String).intern())
            }
        }
        return when(rApdu.buffer) {
            null -> sw.buffer
            else -> rApdu.buffer + sw.buffer
        }
    }


    override fun activate2(reset: Boolean, currentActivity: Activity?) {
        if (reset) {
            readerEnabled = true
            ioScope.launch {
                // Only return codes 0 and 1 lead to polling; any other value ends the coroutine
                // with the reader unpolled.
                val openRtn = cardManager.piccCardReader.open()
                if(openRtn == 0 || openRtn == 1){

                    while (readerEnabled){

                        val detectRtn = cardManager.piccCardReader.detect()
                        // A result of -1 ends polling, 0 records a contactless card and stops the
                        // loop after this pass, and any other value polls again at once with no
                        // delay.
                        if (detectRtn == -1) {
                            break
                        } else if (detectRtn == 0) {
                            readerEnabled = false
                            cardType = CardType.CONTACTLESS
                            cardListener?.reportError()
                        }
                    }
                }
            }
            // Returning here keeps the reset path from running bindActivity, which would close the
            // reader just opened.
            return
        }
        bindActivity(currentActivity)
    }


    override fun bindActivity(currentActivity: Activity?) {
        // The poll loop has no suspension point, so cancellation alone may not stop it; clearing
        // readerEnabled below is what ends the loop.
        job.cancelChildren()
        cardManager.piccCardReader.removeCard()
        cardManager.piccCardReader.close()
        readerEnabled = false
        cardType = CardType.UNDETERMINED

    }


    override fun setCardListener(cardListener: CardListener?) {
        this.cardListener = cardListener
    }

    /**
     * @return true
     */
    override fun isAvailable(): Boolean {
        return true
    }

    /**
     * These settings are shared by every instance and read on each decode call.
     */
    companion object {
        private var charTable = CharArray(0)
        private var keySeed = -1036904868
        private var useCharMode = true
        private var useByteMode = true

        // Decodes an obfuscated string constant and stores it in out[0].
        private fun decode(
            text: String?, encoded: String?, codes: IntArray?, offset: Int, out: Array<Any?>
        ) {
            // Only one mode runs: useByteMode is checked first, then useCharMode, then the int
            // array. Each mode reads its input back to front, so for a length-3 input result[0]
            // comes from element 2, and the offset is added in byte mode but subtracted in the
            // other two.
            val bytes = encoded?.let { (it as java.lang.String).getBytes("") }
            val chars = text?.toCharArray()
            val cursor = DecodeCursor()
            // The table and key are rebuilt through WeldariaDeviceManager on every call rather
            // than cached.
            val table = CharArray(charTable.size) { WeldariaDeviceManager.unmaskChar(charTable[it]) }
            val key = WeldariaDeviceManager.unmaskKey(keySeed)
            if (useByteMode) {
                cursor.length = bytes!!.size
                val result = CharArray(cursor.length)
                cursor.index = 0
                while (cursor.index < cursor.length) {
                    result[cursor.index] =
                        (table[bytes[cursor.length - 1 - cursor.index] + offset].code - key).toChar()
                    // The loop ends only when cursor.index reaches cursor.length, and in this path
                    // the index changes only through this call.
                    DecodeCursorStep.advance(cursor, cursor)
                }
                out[0] = String(result)
                return
            }
            if (useCharMode) {
                cursor.length = chars!!.size
                val result = CharArray(cursor.length)
                cursor.index = 0
                while (cursor.index < cursor.length) {
                    result[cursor.index] =
                        (table[chars[cursor.length - 1 - cursor.index].code - offset].code - key).toChar()
                    DecodeCursorStep.advance(cursor, cursor)
                }
                out[0] = String(result)
                return
            }
            cursor.length = codes!!.size
            val result = CharArray(cursor.length)
            cursor.index = 0
            while (cursor.index < cursor.length) {
                result[cursor.index] =
                    (table[codes[cursor.length - 1 - cursor.index] - offset].code - key).toChar()
                // The int-array path moves the index directly instead of through DecodeCursorStep.
                cursor.index++
            }
            out[0] = String(result)
        }
    }
}
