/*
 * Reads payment cards on this terminal by racing a contact chip poll through IccManager against
 * Android NFC reader mode, then sends APDUs to whichever interface reported a card first.
 * activate2 with true starts both paths: a coroutine on ioScope opens the chip slot and polls
 * until a card activates, while a coroutine on closeScope enables reader mode. Both paths end in
 * notifyCard, which records the card type only while it is still UNDETERMINED, so the first
 * detection wins and transceive dispatches on it. bindActivity tears both paths down and resets
 * cardType, and activate2 with false does the same, so the next activation can detect again.
 */
package io.weldaria.softpos.kernelsdk.nfc.devices

import android.app.Activity
import android.content.Context
import android.device.IccManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.util.Log
import android.view.View
import text.codec.state.DecodeCursor
import text.codec.state.KeystreamCursor
import io.weldaria.softpos.kernelsdk.KernelState
import io.weldaria.softpos.kernelsdk.VasMerchant
import io.weldaria.softpos.kernelsdk.data.CardType
import io.weldaria.softpos.kernelsdk.nfc.CardListener
import io.weldaria.softpos.kernelsdk.nfc.WeldariaDeviceManager
import io.weldaria.softpos.kernelsdk.nfc.ReaderException
import io.weldaria.softpos.kernelsdk.utils.KernelLogger
import io.weldaria.spin.LocalizationField
import io.weldaria.spin.TransactionSequenceCounter
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class UrovoDevice(context: Context) : WeldariaDeviceManager() {


    /**
     * Set by connectIsoDep for a contactless tag and cleared by closeIsoDepAsynchronously; while
     * it is null, contactless transceive returns null.
     */
    private var isoDep: IsoDep? = null

    private var cardListener: CardListener? = null

    private val label: String = decodeString(intArrayOf(), "", true).intern()

    /**
     * Acts as a first-detection latch: notifyCard writes it only while it is UNDETERMINED, and
     * bindActivity resets it.
     */
    private var cardType: CardType = CardType.UNDETERMINED

    private var iccManager: IccManager = IccManager()


    /**
     * Parent of the contact polling coroutine; closeIsoDep cancels its children, which makes the
     * poll loop's isActive check end that coroutine.
     */
    private val deviceJob: CompletableJob = Job()
    private val ioScope: CoroutineScope = CoroutineScope(Dispatchers.IO + deviceJob);


    private var nfcAdapter: NfcAdapter = NfcAdapter.getDefaultAdapter(context)


    /**
     * Passed to IsoDep.setTimeout in connectIsoDep, so each contactless exchange waits at most 600
     * ms.
     */
    private val timeoutMs: Int = 600

    private val androidNfcReaderCallback = object : NfcAdapter.ReaderCallback {
        override fun onTagDiscovered(tag: Tag) {
            val techList = tag.techList.toList()
            // Only tags whose tech list contains the decoded name go on; closeIsoDep runs first to
            // stop contact polling and release the chip slot before the tag is reported.
            if (techList.contains(decodeKeyedString("", View.resolveSizeAndState(0, 0, 0)).intern())) {
                closeIsoDep()
                notifyCard(CardType.CONTACTLESS, tag)
            }
        }
    }


    override fun getDeviceName(): String {
        return label
    }

    override fun transceive(bytearray: ByteArray): ByteArray? {
        return when (cardType) {
            CardType.CONTACTLESS -> {
                val isoDep = getIsoDep() ?: return null
                isoDep.transceive(bytearray);
            }

            CardType.CONTACT -> {

                // Responses are received into a fixed 1024-byte buffer.
                val recv = ByteArray(1024)
                val recvLen = ByteArray(2);


                val length =
                    iccManager.apduTransmit(bytearray, bytearray.size, recv, recvLen);


                // A result of -1 means the exchange failed; any other value is taken as the
                // response length, so 2 returns recv[0] and recv[1].
                if (length != -1) {
                    recv.copyOfRange(0, length);
                } else {
                    throw ReaderException(
                        decodeString(intArrayOf(), "", false).intern()
                    )
                }

            }

            else -> {
                // Reached while cardType is UNDETERMINED, so no card has been detected yet.
                throw ReaderException(
                    decodeString(intArrayOf(), null, true).intern()
                )
            }
        }
    }

    override fun activate2(openActivation: Boolean, activity: Activity?) {
        if (openActivation) {
            ioScope.launch {

                val atr = ByteArray(64)
                // Polling starts only when open returns 0; for any other result only the NFC path
                // stays active.
                val ret = iccManager.open(0.toByte(), 1.toByte(), 1.toByte())
                if (ret == 0) {
                    // Poll for a contact card until one activates or the scope is cancelled
                    do {
                        // Checked before each activate attempt, so cancelling deviceJob's children
                        // ends the loop between attempts.
                        if (!isActive) {
                            return@launch
                        }
                    } while (iccManager.activate(atr) == -1)
                    // Reader mode is switched off before the contact card is reported, so a tag
                    // arriving at that point does not trigger a second detection.
                    stopReader(null)
                    notifyCard(CardType.CONTACT, null)
                }
            }
            // Runs on closeScope so that stopReader, which cancels closeJob's children, can cancel
            // a pending enable before it runs.
            closeScope.launch {

                if (activity.isActivityAlive()) {
                    getNfcAdapter().enableReaderMode(
                        activity,
                        androidNfcReaderCallback,
                        NfcAdapter.FLAG_READER_NFC_A
                                or NfcAdapter.FLAG_READER_NFC_B
                                or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
                                or NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                        Bundle().apply {
                            // Tag presence is checked every 5000 ms while reader mode is on.
                            putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 5000)
                        }
                    )

                }
            }
        } else {
            bindActivity(activity)

        }
    }


    override fun isAvailable(): Boolean {
        return true
    }


    /**
     * Stops the contact side first, then reader mode and the IsoDep, and only then resets cardType
     * so the latch reopens after both paths are stopped.
     */
    override fun bindActivity(activity: Activity?) {

        closeIsoDep()

        stopReader(activity)
        cardType = CardType.UNDETERMINED
    }

    override fun setCardListener(cardListener: CardListener?) {
        getCardListener(cardListener);
    }

    /**
     * The first call after a reset sets cardType, and later calls do nothing until bindActivity
     * runs. For a contactless tag it connects the IsoDep first; if that fails it returns without
     * calling onError, and cardType stays set. Otherwise it passes cardType.id to the listener's
     * onError.
     */
    private fun notifyCard(cardType: CardType, tag: Tag?) {

        if (getCardType() == CardType.UNDETERMINED) {

            setCardType(cardType);


            when (cardType) {
                CardType.CONTACTLESS -> {
                    tag?.let {
                        if (!connectIsoDep(tag)) return
                    }
                }

                else -> {

                }
            }

            getCardListener()?.onError(cardType.id)?.also {
                return
            }


        }
    }

    /**
     * When IsoDep.get yields null, the safe calls skip the timeout and connect and the method
     * still returns true. A connect exception calls reportError and returns false, which stops
     * notifyCard.
     */
    private fun connectIsoDep(tag: Tag?): Boolean {
        setIsoDep(IsoDep.get(tag))
        getIsoDep()?.setTimeout(timeoutMs)
        try {
            getIsoDep()?.connect()
        } catch (t: Throwable) {
            getCardListener()?.reportError()
            return false
        }
        return true
    }


    /**
     * Cancels a pending reader-mode enable on closeJob, starts the IsoDep close in the background,
     * and logs any error from disableReaderMode instead of throwing it.
     */
    private fun stopReader(activity: Activity?) {
        getCloseJob().cancelChildren();
        closeIsoDepAsynchronously()
        try {
            getNfcAdapter().disableReaderMode(activity)
        } catch (t: Throwable) {
            KernelLogger.debug(Log.getStackTraceString(t))
        }
    }

    private val closeJob: CompletableJob = Job()
    private val closeScope: CoroutineScope = CoroutineScope(Dispatchers.IO + closeJob)

    /**
     * Cancels contact polling, then deactivates and closes the chip interface; any error is
     * printed and not rethrown.
     */
    private fun closeIsoDep() {
        try {
            deviceJob.cancelChildren()
            iccManager.deactivate()
            iccManager.IccClose()
            iccManager.close()

        } catch (t: Throwable) {
            t.printStackTrace()
        }


    }

    /**
     * The finally block clears isoDep even when close throws, so a later transceive returns null.
     */
    private fun closeIsoDepAsynchronously(): Job = closeScope.launch {
        try {
            getIsoDep()?.close()
        } catch (t: Throwable) {
            KernelLogger.debug(Log.getStackTraceString(t))
        } finally {
            setIsoDep(null);
        }
    }

    companion object {

        private val charTable: CharArray = charArrayOf()

        private val decodeKey: Long = 1988839086019110314L

        // Rebuilds an encoded string constant from the character table using the given parameters
        private fun decodeString(params: IntArray, flags: String?, reverse: Boolean): String {
            val flagBytes = flags?.toByteArray(Charsets.ISO_8859_1)
            val cursor = DecodeCursor()
            // params must hold at least four entries, read in the order start, length, shift,
            // rotation.
            val start = params[0]
            val length = params[1]
            val shift = params[2]
            val rotation = params[3]
            // Every table entry is unmasked before the slice starting at start is copied out.
            val table = CharArray(charTable.size) { TransactionSequenceCounter.unmask(charTable[it]) }
            var chars = CharArray(length)
            System.arraycopy(table, start, chars, 0, length)
            // Each char is decoded with flaggedStep when its flag byte is 1, or with plainStep
            // otherwise, and each step takes the previously decoded char. flagBytes must therefore
            // be at least length bytes long.
            if (flagBytes != null) {
                val decoded = CharArray(length)
                cursor.index = 0
                var previous = '\u0000'
                while (cursor.index < length) {
                    if (flagBytes[cursor.index] == 1.toByte()) {
                        decoded[cursor.index] = KernelState.PinRequested.flaggedStep(chars[cursor.index], previous)
                    } else {
                        decoded[cursor.index] = VasMerchant.plainStep(chars[cursor.index], previous)
                    }
                    previous = decoded[cursor.index]
                    KernelState.PinRequested.advanceCursor(cursor, cursor)
                }
                chars = decoded
            }
            // Rotates left by rotation: with length 5 and rotation 2, split is 3, so "abcde"
            // becomes "cdeab".
            if (rotation > 0) {
                val copy = CharArray(length)
                System.arraycopy(chars, 0, copy, 0, length)
                val split = length - rotation
                System.arraycopy(copy, 0, chars, split, rotation)
                System.arraycopy(copy, rotation, chars, 0, split)
            }
            // Reversal comes after rotation, so "cdeab" becomes "baedc".
            if (reverse) {
                val reversed = CharArray(length)
                cursor.index = 0
                while (cursor.index < length) {
                    reversed[cursor.index] = chars[length - cursor.index - 1]
                    cursor.index++
                }
                chars = reversed
            }
            // Subtracts shift from each char code as the last step, so 'd' with shift 3 becomes
            // 'a'.
            if (shift > 0) {
                cursor.index = 0
                while (cursor.index < length) {
                    chars[cursor.index] = chars[cursor.index] - shift
                    cursor.index++
                }
            }
            return String(chars)
        }

        // Rebuilds an encoded string constant with a keystream; the first four characters are a header
        private fun decodeKeyedString(encoded: String?, seed: Int): String {
            val input = encoded?.toCharArray()
            val cursor = KeystreamCursor()
            val chars = KeystreamCursor.expand(decodeKey xor -0x5a1f1193d60ac2f2L, input, seed)
            // Positions 0 to 3 hold the header and are not decoded.
            cursor.position = 4
            while (cursor.position < chars.size) {
                cursor.offset = cursor.position - 4
                // Each char is XORed with header char position % 4 and then unmasked with an
                // offset that counts from 0. For example, position 5 uses header char 1 and offset
                // 1.
                chars[cursor.position] = `MelveliaDevice$enableReader$3`.unmaskChar(
                    chars[cursor.position].code xor chars[cursor.position % 4].code,
                    cursor.offset,
                    decodeKey
                )
                LocalizationField.stepCursor(cursor, cursor)
            }
            // Returns everything after the four header chars.
            return String(chars, 4, chars.size - 4)
        }

    }

    /**
     * Stores the listener that notifyCard and connectIsoDep report to; setCardListener forwards
     * here.
     */
    private fun getCardListener(cardListener: CardListener?) {
        this.cardListener = cardListener
    }

    private fun getIsoDep(): IsoDep? {
        return isoDep
    }

    private fun setIsoDep(value: IsoDep?) {
        isoDep = value

    }

    private fun getCardListener(): CardListener? {
        return cardListener
    }

    private fun getCardType(): CardType {
        return cardType
    }

    private fun setCardType(value: CardType) {
        cardType = value

    }

    private fun getNfcAdapter(): NfcAdapter {
        return nfcAdapter
    }

    /**
     * Used by stopReader to cancel pending reader-mode work started on closeScope.
     */
    private fun getCloseJob(): CompletableJob {
        return closeJob
    }
}
