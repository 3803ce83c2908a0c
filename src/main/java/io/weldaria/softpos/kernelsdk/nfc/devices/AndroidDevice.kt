/*
 * Wraps the platform NfcAdapter in reader mode so that a tapped card becomes an IsoDep connection
 * the kernel can exchange commands over. activate2 with true turns on reader mode with
 * androidNfcReaderCallback. That callback connects the tag when its tech list contains a decoded
 * technology name, then notifies the CardListener. transceive forwards command bytes over the
 * shared isoDep field until bindActivity, also reached through activate2 with false, closes it on
 * an IO coroutine and turns reader mode off. The listener should be set before reader mode starts,
 * or detections and connect failures go unreported.
 */
package io.weldaria.softpos.kernelsdk.nfc.devices

import android.app.Activity
import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import d.b.a.InternalReaderinitKernelOnly1started1
import d.b.a.InternalReadernfcCommunicationRunner1
import io.weldaria.softpos.kernelsdk.InternalReader
import io.weldaria.softpos.kernelsdk.advanceIndex
import io.weldaria.softpos.kernelsdk.combineKeys
import io.weldaria.softpos.kernelsdk.nfc.CardListener
import io.weldaria.softpos.kernelsdk.nfc.WeldariaDeviceManager
import io.weldaria.softpos.kernelsdk.utils.KernelError
import io.weldaria.softpos.kernelsdk.utils.KernelLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class AndroidDevice(context: Context) : WeldariaDeviceManager() {

    /**
     * Computed once at construction by decodeString, with a key built from a platform comparison
     * result plus a fixed offset.
     */
    private val deviceName: String =
        decodeString("", ExpandableListView.getPackedPositionForGroup(0).compareTo(0L) + 61927).intern()
    /**
     * Connection to the current card: null before any tag connects and after the close coroutine
     * runs, which makes transceive return null.
     */
    private var isoDep: IsoDep? = null
    private var cardListener: CardListener? = null
    private val nfcAdapter: NfcAdapter = NfcAdapter.getDefaultAdapter(context)
    /**
     * Applied to each new IsoDep in milliseconds before connect is called.
     */
    private val timeout = 600
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun getDeviceName(): String {
        return deviceName
    }

    override fun transceive(command: ByteArray): ByteArray? {
        // Exceptions from IsoDep.transceive, such as a lost tag, reach the caller unchanged.
        return isoDep?.transceive(command)
    }

    /**
     * Both branches do nothing for a null or destroyed activity, because reader mode needs a live
     * one; false delegates the teardown to bindActivity.
     */
    override fun activate2(active: Boolean, activity: Activity?) {
        // Check conditions without logging errors
        if ((activity == null || activity.isDestroyed)) {
            return
        }
        if (active) {
            val options = Bundle().apply {
                // The only reader-mode extra is the integer 5000, stored under a key that
                // decodeString produces.
                putInt(decodeString("", 9398 - SystemClock.elapsedRealtimeNanos().compareTo(0L)).intern(), 5000)
            }

            // Polling is limited to NFC-A and NFC-B, with the NDEF check and platform sounds
            // turned off.
            nfcAdapter.enableReaderMode(
                activity,
                androidNfcReaderCallback,
                NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                        NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                options
            )
        } else {
            bindActivity(activity)
        }
    }

    /**
     * Starts closing the connection and disables reader mode for the activity; any failure is only
     * logged at debug level, so callers cannot tell whether reader mode was turned off.
     */
    override fun bindActivity(activity: Activity?) {
        // Check conditions without logging errors
        if (activity == null || activity.isDestroyed) return

        try {
            // Close the connection asynchronously
            closeIsoDepAsynchronously()
            // Runs right after the close is launched without waiting for the Job, so the close can
            // finish after reader mode is already off.
            nfcAdapter.disableReaderMode(activity)
        } catch (e: Throwable) {
            KernelLogger.debug(Log.getStackTraceString(e))
        }
    }

    /**
     * Clearing isoDep in finally means later transceive calls return null even if close threw.
     */
    private fun closeIsoDepAsynchronously(): Job = scope.launch {
        try {
            isoDep?.close()
        } catch (e: Throwable) {
            KernelLogger.debug(Log.getStackTraceString(e))
        } finally {
            isoDep = null
        }
    }

    override fun isAvailable(): Boolean {
        // Tells only whether NFC is switched on, not whether a card is connected.
        return nfcAdapter.isEnabled
    }

    override fun setCardListener(callBack: CardListener?) {
        cardListener = callBack
    }

    /**
     * Replaces isoDep for every discovered tag. On a connect failure it reports the error to the
     * listener and returns false, and the unconnected IsoDep stays in the field.
     */
    private fun connectTag(tag: Tag): Boolean {
        isoDep = IsoDep.get(tag)
        isoDep?.timeout = timeout
        try {
            isoDep?.connect()
        } catch (e: Throwable) {
            cardListener?.reportError()
            return false
        }
        return true
    }

    private val androidNfcReaderCallback = object : NfcAdapter.ReaderCallback {
        // These keys and source arrays are read only by decodeTechName.
        private val offsetKey = -370500009
        private val charKey = 2046568492
        private val lengthKey = 1778631779
        private val encodedBytes: ByteArray? = byteArrayOf()
        private val encodedShorts: ShortArray? = null

        override fun onTagDiscovered(tag: Tag) {
            val techList = listOf(*tag.techList)
            val techName = decodeTechName(
                (ViewConfiguration.getKeyRepeatDelay() shr 16).toByte(),
                (View.combineMeasuredStates(0, 0) - 77).toShort(),
                2081859047 - Gravity.getAbsoluteGravity(0, 0),
                -335539153 - AndroidCharacter.getMirror('0').code,
                -47 - TextUtils.lastIndexOf("", '0', 0)
            )
            // Because of the short-circuit, tags not listing the decoded name are never connected.
            // The listener hears onCardDetected only after connect succeeds; a failed connect
            // yields reportError instead.
            if (techList.contains(techName.intern()) && connectTag(tag)) {
                cardListener?.onCardDetected()
            }
        }

        // Decodes an obfuscated string constant
        private fun decodeTechName(mask: Byte, shift: Short, offset: Int, seed: Int, lengthSeed: Int): String {
            val runner = InternalReadernfcCommunicationRunner1()
            val builder = StringBuilder()
            var length = combineKeys(lengthSeed, lengthKey)
            // A combined length of -1 means the real length is stored in the source itself. It is
            // read from the byte array when present, otherwise from the short array, and the start
            // position then moves one element further.
            val lengthEncoded = length == -1
            if (lengthEncoded) {
                val decodedBytes = encodedBytes?.let { source ->
                    ByteArray(source.size) { KernelError.decodeByte(source[it]) }
                }
                length = if (decodedBytes != null) {
                    ((encodedBytes!![combineKeys(offset, offsetKey)].toLong() xor TECH_MASK).toInt().toByte() +
                            (lengthKey.toLong() xor TECH_MASK).toInt()).toByte().toInt()
                } else {
                    ((encodedShorts!![(offsetKey.toLong() xor TECH_MASK).toInt() + offset].toLong() xor TECH_MASK)
                        .toInt().toShort() + (lengthKey.toLong() xor TECH_MASK).toInt()).toShort().toInt()
                }
            }
            // A zero or negative length returns an empty string.
            if (length > 0) {
                runner.offset = offset + length - 2 + (offsetKey.toLong() xor TECH_MASK).toInt() +
                        (if (lengthEncoded) 1 else 0)
                (ConnectCallbackSteps.prepareFirstChar(runner, seed, charKey, builder) as StringBuilder)
                    .append(runner.current)
                runner.previous = runner.current
                val decodedBytes = encodedBytes?.let { source ->
                    ByteArray(source.size) { (source[it].toLong() xor TECH_MASK).toInt().toByte() }
                }
                val hasBytes = decodedBytes != null
                runner.index = 1
                // Each later character is the previous character's code plus the next source
                // element after adding shift and xoring with mask. The source is walked downward
                // from runner.offset.
                while (runner.index < length) {
                    if (hasBytes) {
                        val value = (encodedBytes!![runner.offset--].toLong() xor TECH_MASK).toInt().toByte()
                        runner.current = (runner.previous.code + ((value + shift).toByte().toInt() xor mask.toInt())).toChar()
                    } else {
                        val value = (encodedShorts!![runner.offset--].toLong() xor TECH_MASK).toInt().toShort()
                        runner.current = (runner.previous.code + ((value + shift).toShort().toInt() xor mask.toInt())).toChar()
                    }
                    builder.append(runner.current)
                    runner.previous = runner.current
                    runner.index++
                }
            }
            return builder.toString()
        }
    }

    companion object {
        /**
         * The seed and mask are xored together and applied to every transformed character in
         * decodeString.
         */
        private const val STRING_SEED = 513087455280568048L
        private val STRING_MASK = 0xC24E74E890E0F977uL.toLong()
        private val TECH_MASK = 0xF71ADFEF6A03C44EuL.toLong()

        // Decodes an obfuscated string constant
        private fun decodeString(value: String, key: Int): String {
            val chars = value.toCharArray()
            val state = InternalReaderinitKernelOnly1started1()
            state.key = key
            val length = chars.size
            val encoded = LongArray(length)
            state.index = 0
            while (state.index < chars.size) {
                encoded[state.index] =
                    InternalReader.transformChar(chars[state.index], state, state) xor (STRING_SEED xor STRING_MASK)
                advanceIndex(state, state)
            }
            val decoded = CharArray(length)
            state.index = 0
            while (state.index < chars.size) {
                decoded[state.index] = encoded[state.index].toInt().toChar()
                advanceIndex(state, state)
            }
            return String(decoded)
        }
    }
}
