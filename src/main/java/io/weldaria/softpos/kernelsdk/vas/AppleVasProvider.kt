/*
 * Runs a short APDU exchange with a contactless device to fetch a value-added-services record for
 * one merchant, and returns it as a Vas built from the merchant id. loadVas drives the loop: each
 * turn asks nextCommand for the next APDU based on the last response, sends it through the device
 * manager, and stops on a null command, a failure or five rounds. nextCommand parses BER-TLV
 * responses and records the result in the loaded and processed fields. Command fragments and
 * messages are built at run time by two companion decoders that read table, key and seed state set
 * once by write() in the companion initializer.
 */
package io.weldaria.softpos.kernelsdk.vas

import android.graphics.Color
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import decode.buffer.cursor.CharCursor
import decode.buffer.cursor.IndexCursor
import decode.buffer.cursor.IndexCursorStep

import io.weldaria.softpos.kernelsdk.Vas
import io.weldaria.softpos.kernelsdk.VasMerchant
import io.weldaria.softpos.kernelsdk.nfc.WeldariaDeviceManager
import io.weldaria.softpos.kernelsdk.nfc.devices.ByteDecoder
import io.weldaria.softpos.kernelsdk.utils.hexStringToByteArray
import io.weldaria.softpos.kernelsdk.utils.toHexString
import io.weldaria.softpos.kernelsdk.utils.KernelLogger
import io.weldaria.spin.LocalizationField
import com.payneteasy.tlv.BerTag
import com.payneteasy.tlv.BerTlv
import com.payneteasy.tlv.BerTlvBuilder
import com.payneteasy.tlv.BerTlvParser

/**
 * One instance handles one merchant and keeps its loaded and processed state across a single
 * loadVas run.
 */
class AppleVasProvider(private val merchant: VasMerchant) {
    companion object {
        private var guardA: Int = 0
        private var guardB: Int = 1
        private var stateSeed: Int = 1
        private var stateC: Int = 0
        private var stateD: Int = 1
        private var stateE: Int = 0

        // Decoder state, filled by write()
        private var charsTable: CharArray? = null
        /**
         * Mapped through WeldariaDeviceManager.mapKey before use, then subtracted from each table
         * character that decodeTable looks up.
         */
        private var currencyKey: Int = 0
        /**
         * decodeTable only takes the char-array branch when decodeFromBytes is false, so with
         * write()'s settings this flag is never the one that decides.
         */
        private var decodeFromChars = false
        /**
         * Checked first in decodeTable; write() sets it to true, so the byte-array branch is the
         * one decodeTable runs.
         */
        private var decodeFromBytes = false
        /**
         * Read by decodeXor both as part of the starting key (XORed with a fixed constant) and as
         * the seed for each per-character ByteDecoder call.
         */
        private var xorSeed: Long = 0L

        init {
            // Must run before any decode call, because decodeXor and decodeTable read the table,
            // key, flags and seed that write() sets.
            write()
            Color.rgb(0, 0, 0)
            val tick = stateSeed + 119
            stateE = tick % 128
            if (tick % 2 != 0) {
                throw NullPointerException()
            }
        }

        // SELECT command for the application identifier
        private val selectCommandTemplate: ByteArray
            get() {
                2 % 2
                // The offset is added to each input byte in decodeTable's byte branch, so it picks
                // which part of the table is read.
                val offset = 126 - ExpandableListView.getPackedPositionChild(0L)
                val out = arrayOfNulls<Any>(1)
                decodeTable(null, "", null, offset, out)
                // Interned hex text turned into raw bytes that become the data field of the SELECT
                // APDU.
                val applicationIdentifier = (out[0] as String).intern().hexStringToByteArray()
                // The APDU follows the ISO 7816-4 SELECT-by-name layout: CLA 00, INS A4, P1 04, P2
                // 00, Lc set to the identifier length, the identifier itself, and Le 00. A 7-byte
                // identifier therefore gives a 13-byte command, 5 header bytes plus 7 data bytes
                // plus 1 Le byte.
                val command = byteArrayOf(
                    0x00.toByte(),
                    0xA4.toByte(),
                    0x04.toByte(),
                    0x00.toByte(),
                    applicationIdentifier.size.toByte(),
                    *applicationIdentifier,
                    0x00.toByte()
                )
                val tick = stateD + 41
                stateC = tick % 128
                tick % 2
                return command
            }

        // Checks that the response ends with the status word 90 00
        private fun isSuccess(status: ByteArray): Boolean {
            2 % 2
            val tick = stateD + 3
            stateC = tick % 128
            // The size check comes before the index reads, so an empty or one-byte response
            // returns false instead of indexing out of range.
            val statusWord = if (tick % 2 != 0) status.size >= 5 else status.size >= 2
            if (!statusWord) return false
            val sw1 = status[status.lastIndex - 1]
            val sw2 = status[status.lastIndex]
            // The signed byte -112 is 0x90, so a pass needs the last two bytes to be 0x90 0x00.
            if (!(sw1 == (-112).toByte() && sw2 == 0.toByte())) {
                return false
            }
            val next = stateD + 103
            stateC = next % 128
            next % 2
            return true
        }

        // Formats a length as one or two hex bytes
        private fun encodeLength(length: Int): String {
            2 % 2
            val tick = stateC + 113
            var next = tick % 128
            stateD = next
            tick % 2
            // Lengths above 255 are split into two bytes. For example, 300 gives high 0x01 and low
            // 0x2C, and both are passed to a two-argument format template.
            if (length > 255) {
                val high = (length shr 8) and 0xFF
                val low = length and 0xFF
                val offset = TextUtils.getOffsetBefore("", 0)
                val out = arrayOfNulls<Any>(1)
                decodeXor("", offset, out)
                val template = (out[0] as String).intern()
                return String.format(template, high, low)
            }
            next += 101
            stateC = next % 128
            next % 2
            // Lengths from 0 to 255 use a one-argument template that decodeTable builds at this
            // offset.
            val offset = 127 - KeyEvent.getDeadChar(0, 0)
            val out = arrayOfNulls<Any>(1)
            decodeTable(null, "", null, offset, out)
            val template = (out[0] as String).intern()
            return String.format(template, length)
        }

        /**
         * Builds a string from chars and offset with an XOR scheme. CharCursor.decodeChars expands
         * the input under the seed-derived key. Each character from index 4 on is XORed with one
         * of the first four characters (index modulo 4) and passed through ByteDecoder.decodeChar
         * with its position counted from 4. The first four characters act only as a key and are
         * dropped, so 10 decoded characters yield a 6-character result.
         */
        private fun decodeXor(chars: String?, offset: Int, out: Array<Any?>) {
            2 % 2
            val tick = guardA + 41
            guardB = tick % 128
            tick % 2
            val source = chars?.toCharArray()
            val cursor = CharCursor()
            val decoded = CharCursor.decodeChars(xorSeed xor -0x5A1F1193D60AC2F2L, source, offset)
            cursor.index = 4
            while (cursor.index < decoded.size) {
                cursor.position = cursor.index - 4
                decoded[cursor.index] = ByteDecoder.decodeChar(
                    decoded[cursor.index].code xor decoded[cursor.index % 4].code,
                    cursor.position,
                    xorSeed
                )
                LocalizationField.stepCursor(cursor, cursor)
            }
            val result = String(decoded, 4, decoded.size - 4)
            val check = guardB + 49
            guardA = check % 128
            if (check % 2 != 0) {
                throw NullPointerException()
            }
            out[0] = result
        }

        /**
         * Builds a string by looking characters up in the mapped charsTable and subtracting the
         * mapped key. Input comes from bytes, chars or indices, depending on the flags. Every
         * branch reads its input from the end, so result position 0 uses the last input element.
         * The byte branch adds the offset to each input value, while the other two subtract it.
         */
        private fun decodeTable(chars: String?, bytes: String?, indices: IntArray?, offset: Int, out: Array<Any?>) {
            var source: CharArray? = null
            2 % 2
            val encoded = bytes?.toByteArray(charset(""))
            if (chars != null) {
                val tick = guardB + 19
                guardA = tick % 128
                if (tick % 2 != 0) {
                    chars.toCharArray()
                    throw NullPointerException()
                }
                source = chars.toCharArray()
            }
            val cursor = IndexCursor()
            var table = charsTable
            // Each table character is passed through mapTableChar into a fresh array, so the
            // stored charsTable itself is left unchanged.
            if (table != null) {
                val tick = guardB + 111
                guardA = tick % 128
                tick % 2
                val length = table.size
                val mapped = CharArray(length)
                for (index in 0 until length) {
                    mapped[index] = WeldariaDeviceManager.Companion.mapTableChar(table[index])
                }
                table = mapped
            }
            val key = WeldariaDeviceManager.Companion.mapKey(currencyKey)
            if (decodeFromBytes) {
                cursor.length = encoded!!.size
                val result = CharArray(cursor.length)
                cursor.index = 0
                while (cursor.index < cursor.length) {
                    val tick = guardA + 83
                    guardB = tick % 128
                    tick % 2
                    result[cursor.index] =
                        (table!![encoded[cursor.length - 1 - cursor.index] + offset].code - key).toChar()
                    IndexCursorStep.advance(cursor, cursor)
                }
                out[0] = String(result)
                return
            }
            if (decodeFromChars) {
                val tick = guardB + 25
                guardA = tick % 128
                val result: CharArray
                if (tick % 2 != 0) {
                    cursor.length = source!!.size
                    result = CharArray(cursor.length)
                    cursor.index = 1
                } else {
                    cursor.length = source!!.size
                    result = CharArray(cursor.length)
                    cursor.index = 0
                }
                while (cursor.index < cursor.length) {
                    result[cursor.index] =
                        (table!![source[cursor.length - 1 - cursor.index].code - offset].code - key).toChar()
                    IndexCursorStep.advance(cursor, cursor)
                    val check = guardA + 109
                    guardB = check % 128
                    if (check % 2 == 0) {
                        5 % 4
                    }
                }
                out[0] = String(result)
                return
            }
            // Reached only when both flags are false; it needs a non-null indices array and
            // advances the cursor directly instead of through IndexCursorStep.
            cursor.length = indices!!.size
            val result = CharArray(cursor.length)
            cursor.index = 0
            while (cursor.index < cursor.length) {
                val tick = guardB + 81
                guardA = tick % 128
                tick % 2
                result[cursor.index] =
                    (table!![indices[cursor.length - 1 - cursor.index] - offset].code - key).toChar()
                cursor.index++
            }
            out[0] = String(result)
        }

        /**
         * Sets all decoder state at once. It runs only from the companion initializer.
         */
        private fun write() {
            charsTable = charArrayOf()
            currencyKey = -1036904874
            decodeFromChars = true
            decodeFromBytes = true
            xorSeed = -101781545277307430L
        }
    }

    /**
     * Set by nextCommand when a response carries tag 9F27, and returned by loadVas when the
     * exchange ends or the round limit is reached.
     */
    private var loaded: Vas? = null

    /**
     * Once true, the next call to nextCommand returns null, which ends the loadVas loop after one
     * more response.
     */
    private var processed: Boolean = false

    init {
        val hash = merchant.merchant_hash
        // The hash must be non-null and exactly 64 characters, for example 32 bytes written as
        // hex. Otherwise construction fails with an IllegalArgumentException whose message is
        // built by decodeTable.
        if (!(hash != null && hash.length == 64)) {
            val offset = 127 - View.getDefaultSize(0, 0)
            val out = arrayOfNulls<Any>(1)
            decodeTable(null, "", null, offset, out)
            val message = (out[0] as String).intern()
            throw IllegalArgumentException(message.toString())
        }
    }

    /**
     * Returns null when there is no device manager, when transceive throws, or when a response is
     * null or empty. A typical run goes: SELECT; a success reply without 9F27 leads to the
     * merchant data command; a reply with 9F27 sets loaded and sends SELECT again; the next reply
     * makes nextCommand return null, and loaded is returned.
     */
    fun loadVas(deviceManager: WeldariaDeviceManager?): Vas? {
        2 % 2
        val tick = stateD + 31
        stateC = tick % 128
        if (tick % 2 != 0) {
            throw NullPointerException()
        }
        if (deviceManager == null) {
            return null
        }

        // Up to five command/response exchanges
        var round = 0
        var response: ByteArray? = null
        // Each non-empty response counts as one round, so at most five commands are sent before
        // loaded is returned as it stands.
        while (round < 5) {
            val command = nextCommand(response)
            if (command == null) {
                val next = stateC + 33
                stateD = next % 128
                val parity = next % 2
                val vas = loaded
                if (parity == 0) {
                    throw NullPointerException()
                }
                return vas
            }
            try {
                // Any Throwable from the device is logged with a decoded prefix and ends the
                // exchange with null, discarding anything already loaded.
                response = deviceManager.transceive(command)
            } catch (e: Throwable) {
                val builder = StringBuilder()
                val offset = Gravity.getAbsoluteGravity(0, 0)
                val out = arrayOfNulls<Any>(1)
                decodeXor("", offset, out)
                KernelLogger.error(builder.append((out[0] as String).intern()).append(e).toString())
                return null
            }
            var current = stateC
            val next = current + 95
            stateD = next % 128
            if (next % 2 == 0) {
                throw NullPointerException()
            }
            // A null or empty reply is treated as a lost exchange and returns null instead of
            // retrying.
            if (response != null && response.size != 0) {
                round++
                current += 65
                stateD = current % 128
                current % 2
                continue
            }
            return null
        }
        return loaded
    }

    // Picks the next command from the last response; null ends the exchange
    private fun nextCommand(response: ByteArray?): ByteArray? {
        2 % 2
        // The first call, with no response yet, always opens with the SELECT command.
        if (response == null) {
            return selectCommandTemplate
        }
        if (processed) {
            val tick = stateC + 39
            stateD = tick % 128
            if (tick % 2 == 0) {
                throw NullPointerException()
            }
            return null
        }
        // A reply without the 90 00 status word ends the exchange, and loadVas then returns
        // whatever loaded holds, which may be null.
        if (!isSuccess(response)) {
            val tick = stateD + 119
            stateC = tick % 128
            if (tick % 2 != 0) {
                throw NullPointerException()
            }
            return null
        }

        // BerTag(159, 39) is bytes 0x9F 0x27. A parse error is caught and treated as the tag being
        // absent, which leads to the merchant data command instead of an exception.
        val parsed = runCatching { BerTlvParser().parse(response).find(BerTag(159, 39)) }
        val tlv: BerTlv?
        if (parsed.isFailure) {
            val tick = stateD + 53
            stateC = tick % 128
            tick % 2
            tlv = null
        } else {
            tlv = parsed.getOrNull()
        }

        val command: ByteArray?
        val tick: Int
        if (tlv != null) {
            // Found 9F27
            val value = tlv.bytesValue
            val hex = value.toHexString()
            // The tag's value bytes are stored as a hex string together with the merchant id.
            this.loaded = Vas(hex, merchant.merchant_id)
            processed = true
            // SELECT is sent again after a successful read; because processed is now true, the
            // reply to it ends the exchange.
            command = selectCommandTemplate
            tick = stateD + 81
        } else {
            command = getVasDataCommand()
            tick = stateD + 25
        }
        stateC = tick % 128
        tick % 2
        return command
    }

    // Builds the command carrying the merchant hash and the merchant URL TLV (9F29)
    private fun getVasDataCommand(): ByteArray {
        // Builds a hex string and converts it to bytes. The layout is: header, length, then the
        // inner part, made of a prefix, the merchant hash, a second prefix and the 9F29 TLV,
        // followed by a trailer.
        2 % 2
        val tick = stateC + 15
        stateD = tick % 128
        tick % 2
        var merchantUrl = merchant.merchant_url
        if (merchantUrl == null) {
            val next = stateD + 91
            stateC = next % 128
            if (next % 2 != 0) {
                97 / 0
            }
            // A missing URL becomes an empty value, so the TLV is still built, with a zero-length
            // value.
            merchantUrl = ""
        }
        val args = arrayOfNulls<Any>(1)
        // merchant_url is read as hex text, not as characters, before being wrapped in the TLV.
        val urlBytes = merchantUrl.hexStringToByteArray()
        args[0] = BerTlv(BerTag(159, 41), urlBytes)
        val cpuTime = Process.getElapsedCpuTime().toInt()
        val elapsed = SystemClock.elapsedRealtime().toInt()
        val uptime = SystemClock.uptimeMillis().toInt()
        // The obfuscated call (operation 1695827358 + -1695827356 = 2) is the ber-tlv builder over args[0].
        val tlvBytes = BerTlvBuilder.from(args[0] as BerTlv).buildArray()
        val tlvHex = tlvBytes.toHexString()

        val builder = StringBuilder()
        val elapsedCpuTime = Process.getElapsedCpuTime()
        // A positive CPU time compares as 1, so the offset here is 0.
        val hashOffset = elapsedCpuTime.compareTo(0L) - 1
        val hashOut = arrayOfNulls<Any>(1)
        decodeXor("", hashOffset, hashOut)
        val withHash = builder.append((hashOut[0] as String).intern()).append(merchant.merchant_hash)
        val tlvOffset = ViewConfiguration.getFadingEdgeLength() shr 16
        val tlvOut = arrayOfNulls<Any>(1)
        decodeXor("", tlvOffset, tlvOut)
        val inner = withHash.append((tlvOut[0] as String).intern()).append(tlvHex).toString()
        // The length counts bytes, not hex characters. For example, an inner string of 80 hex
        // characters gives encodeLength(40).
        val lengthHex = encodeLength(inner.length / 2)

        val full = StringBuilder()
        val headerOffset = TextUtils.lastIndexOf("", '0', 0, 0) + 128
        val headerOut = arrayOfNulls<Any>(1)
        decodeTable(null, "", null, headerOffset, headerOut)
        val body = full.append((headerOut[0] as String).intern()).append(lengthHex).append(inner)
        // Thread priorities range from -20 to 19, so the sum is 0 to 39, which shifts right by 6
        // to 0, giving an offset of 127.
        val trailerOffset = 127 - ((Process.getThreadPriority(0) + 20) shr 6)
        val trailerOut = arrayOfNulls<Any>(1)
        decodeTable(null, "", null, trailerOffset, trailerOut)
        return body.append((trailerOut[0] as String).intern()).toString().hexStringToByteArray()
    }
}
