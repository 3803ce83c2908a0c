/*
 * Adapts the NPITYSmartPosApi terminal to WeldariaDeviceManager, so that the kernel can send
 * contactless commands through it. At construction it fetches the API for the context and
 * registers a search listener that reports an RF search code of 18 to the current CardListener.
 * transceive sends each command with transmitRF and parses the hex reply into bytes. activate2
 * either opens NFC or closes it through bindActivity. The device name is built once by
 * decodeString, which rebuilds characters from a shifted copy of charKeys.
 */
package io.weldaria.softpos.kernelsdk.nfc.devices

import android.app.Activity
import android.content.Context
import com.cylalix.smartpos.tysmartposapi.NPITYSmartPosApi
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCardSearchedListener
import d.b.a.InternalReaderonMessageSet1WhenMappings
import io.weldaria.softpos.kernelsdk.KernelState
import io.weldaria.softpos.kernelsdk.VasMerchant
import io.weldaria.softpos.kernelsdk.nfc.CardListener
import io.weldaria.softpos.kernelsdk.nfc.WeldariaDeviceManager
import io.weldaria.softpos.kernelsdk.utils.hexStringToByteArray
import io.weldaria.spin.TransactionSequenceCounter

class TianyuDevice(
    context: Context,
) : WeldariaDeviceManager() {

    /**
     * Set through setCardListener and read from the search listener through getCardListener. While
     * it is null, reported errors are dropped by the safe call.
     */
    private var cardListener: CardListener? = null
    private val deviceName = decodeString(intArrayOf(), "", true).intern()
    private val posApi = NPITYSmartPosApi.get(context)

    init {
        posApi.setOnCardSearchListener(object : TYCardSearchedListener {
            // IC and magnetic-stripe search events are ignored.
            override fun onICCardSearched(p0: Int) {
            }

            override fun onRFCardSearched(p0: Int) {
                when (p0) {
                    // Only code 18 is handled; every other RF code is ignored.
                    18 -> {
                        getCardListener(this@TianyuDevice)?.reportError()
                    }
                }
            }

            override fun onMAGCardSearched(p0: ByteArray?) {

            }
        })
    }

    override fun getDeviceName(): String {
        return deviceName
    }

    override fun transceive(chunk: ByteArray): ByteArray? {
        val data = posApi.transmitRF(chunk)
        // A status code of 0 means the reply data is a hex string; any other status returns null
        // and discards the data.
        return if (data.statusCode == 0) {
            data.getData().hexStringToByteArray()
        } else
            null
    }

    override fun setCardListener(listener: CardListener?) {
        cardListener = listener
    }

    /**
     * Passing false closes NFC through bindActivity, which ignores the activity argument.
     */
    override fun activate2(enabled: Boolean, activity: Activity?) {
        if (enabled) {
            posApi.openNFC()
        } else
            bindActivity(activity)
    }

    override fun bindActivity(activity: Activity?) {
        posApi.closeNFC()
    }

    /**
     * Reports availability without querying the terminal.
     */
    override fun isAvailable(): Boolean {
        return true
    }

    companion object {
        private var charKeys: CharArray? = charArrayOf()

        @JvmStatic
        fun getCardListener(device: TianyuDevice) = device.cardListener

        // Rebuilds an obfuscated string from the shared character table.
        @JvmStatic
        private fun decodeString(params: IntArray, flags: String?, reverse: Boolean): String {
            // ISO-8859-1 maps each flag character to exactly one byte, so flag i lines up with
            // character i.
            val bytes = flags?.toByteArray(charset("ISO-8859-1"))
            val cursor = InternalReaderonMessageSet1WhenMappings()
            // params holds start index, length, subtraction shift and rotation, in that order.
            val start = params[0]
            val length = params[1]
            val shift = params[2]
            val rotation = params[3]
            var keys = charKeys
            if (keys != null) {
                val source = keys
                keys = CharArray(source.size) { index ->
                    TransactionSequenceCounter.shiftChar(source[index])
                }
            }
            var chars = CharArray(length)
            // Copies length characters from the shifted table, starting at the start index.
            System.arraycopy(keys, start, chars, 0, length)
            if (bytes != null) {
                val decoded = CharArray(length)
                cursor.position = 0
                var previous = '\u0000'
                while (cursor.position < length) {
                    // A flag byte of 1 selects decodeChar; any other value selects mergeChar. Both
                    // are chained to the previously decoded character.
                    if (bytes[cursor.position].toInt() == 1) {
                        decoded[cursor.position] = KernelState.PinRequested.decodeChar(chars[cursor.position], previous)
                    } else {
                        decoded[cursor.position] = VasMerchant.mergeChar(chars[cursor.position], previous)
                    }
                    previous = decoded[cursor.position]
                    // The loop relies on advanceCursor to move cursor.position forward.
                    KernelState.PinRequested.advanceCursor(cursor, cursor)
                }
                chars = decoded
            }
            // Rotates left by rotation. For example, with "abcde" and rotation 2, "ab" moves to
            // index 3 and "cde" to index 0, giving "cdeab".
            if (rotation > 0) {
                val rotated = CharArray(length)
                System.arraycopy(chars, 0, rotated, 0, length)
                val pivot = length - rotation
                System.arraycopy(rotated, 0, chars, pivot, rotation)
                System.arraycopy(rotated, rotation, chars, 0, pivot)
            }
            // Reversal runs after the rotation, so swapping these steps gives a different string.
            if (reverse) {
                val reversed = CharArray(length)
                cursor.position = 0
                while (cursor.position < length) {
                    reversed[cursor.position] = chars[length - cursor.position - 1]
                    cursor.position++
                }
                chars = reversed
            }
            // Subtracts the shift from every character. For example, with a shift of 3, 'd'
            // becomes 'a'.
            if (shift > 0) {
                cursor.position = 0
                while (cursor.position < length) {
                    chars[cursor.position] = chars[cursor.position] - params[2]
                    cursor.position++
                }
            }
            return String(chars)
        }
    }
}
