/*
 * Adapts a Sunmi pay-SDK card reader to the WeldariaDeviceManager interface: it binds the SDK,
 * starts card detection for contactless, contact and magnetic cards, records which kind was found
 * and sends APDUs over the matching channel. Construction posts an SDK bind to the main looper.
 * connectCallback then stores the reader and replays any detection request that activate2 had to
 * defer, while a watchdog posted 3000 ms later reports a failure message if no reader has arrived.
 * checkCardCallback sets cardType and informs the CardListener, and transceive depends on that
 * value. Flags are shared between the main thread, SDK callbacks and an IO polling coroutine, so
 * they are volatile, and stop and pause transitions are taken under lock.
 */
package io.weldaria.softpos.kernelsdk.nfc.devices

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.sunmi.pay.hardware.aidl.AidlConstants
import com.sunmi.pay.hardware.aidlv2.readcard.CheckCardCallbackV2
import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2
import text.cipher.state.KeystreamCursor
import text.cipher.state.MixCursor
import text.cipher.state.PairCursor
import text.cipher.state.PairCursorSteps
import text.cipher.state.ShiftCursor
import io.weldaria.softpos.kernelsdk.`InternalReader$spinEmvListener$1`
import io.weldaria.softpos.kernelsdk.KernelConfigResult
import io.weldaria.softpos.kernelsdk.SetConfigSteps
import io.weldaria.softpos.kernelsdk.data.CardType
import io.weldaria.softpos.kernelsdk.nfc.CardListener
import io.weldaria.softpos.kernelsdk.nfc.WeldariaDeviceManager
import io.weldaria.softpos.kernelsdk.nfc.ReaderException
import io.weldaria.softpos.kernelsdk.utils.CellInfoList
import io.weldaria.softpos.kernelsdk.utils.KernelError
import io.weldaria.softpos.kernelsdk.utils.KernelLogger
import io.weldaria.spin.LocalizationField
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import sunmi.paylib.SunmiPayKernel

class SunmiPayDevice(context: Context) : WeldariaDeviceManager() {

    /**
     * Replaced by SunmiPayKernel.getInstance() on every scheduled init attempt; the reader is
     * taken from its mReadCardOptV2.
     */
    private var payKernel: SunmiPayKernel? = null
    private var context: Context = context
    /**
     * Decoded once at construction and interned, so getDeviceName returns the same instance each
     * time.
     */
    private val deviceName: String = decodePairs("", 14).intern()
    @Volatile
    private var cardType = CardType.UNDETERMINED
    /**
     * SupervisorJob keeps the scope usable after a failed or cancelled polling job, so
     * checkActivity can launch again.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Guards the stopped, job and active transitions so a stop and a pause cannot interleave.
     */
    private val lock = Any()
    /**
     * Holds a failure message raised before any listener was set, until setCardListener delivers
     * it.
     */
    @Volatile private var pendingMessage: String? = null

    @Volatile
    private var stopped: Boolean = false
    // True while contact card retries are paused until the card is removed.
    @Volatile
    private var active: Boolean = false
    @Volatile
    private var job: Job? = null
    @Volatile
    private var readCardOpt: ReadCardOptV2? = null
    /**
     * Card-type mask that activate2 could not start because no reader existed yet; onConnectPaySDK
     * starts detection with it and resets it to 0.
     */
    @Volatile
    private var checkFlags: Int = 0
    /**
     * Generation number for scheduleInit: only the watchdog from the latest call may act.
     */
    private val retryCounter = AtomicInteger(0)
    @Volatile
    private var listenerNotified: Boolean = false
    // Set once the pay SDK did not deliver a reader within the retry timeout.
    @Volatile
    private var checkingCard: Boolean = false
    @Volatile
    private var cardListener: CardListener? = null
    @Volatile
    private var pendingRetry: Boolean = false

    companion object {
        // Access for the pay-SDK connect callback kept as ChunkAppender; it does what
        // connectCallback above does.
        @JvmStatic fun setReadCardOpt(d: SunmiPayDevice, opt: ReadCardOptV2?) { d.readCardOpt = opt }
        @JvmStatic fun getPayKernel(d: SunmiPayDevice): SunmiPayKernel? = d.payKernel
        @JvmStatic fun clearChecking(d: SunmiPayDevice) { d.checkingCard = false }
        @JvmStatic fun clearListenerNotified(d: SunmiPayDevice) { d.listenerNotified = false }
        @JvmStatic fun clearFlags(d: SunmiPayDevice) { d.pendingRetry = false }
        @JvmStatic fun getCheckFlags(d: SunmiPayDevice): Int = d.checkFlags
        @JvmStatic fun isStopped(d: SunmiPayDevice): Boolean = d.stopped
        @JvmStatic fun isBusy(d: SunmiPayDevice): Boolean = d.active
        @JvmStatic fun resetCheckFlags(d: SunmiPayDevice) { d.checkFlags = 0 }
        @JvmStatic fun restartInit(d: SunmiPayDevice) = d.scheduleInit(2000L)

        /**
         * The obfuscated call indirection: the operation is the sum of the second and sixth
         * arguments. 0 gives the check-card callback, 1 clears the pending message, 4 gives the
         * card reader.
         */
        @JvmStatic
        fun dispatch(seed: Int, low: Int, args: Array<Any?>, a: Int, b: Int, high: Int, c: Int): Any? {
            // args[0] must be the device; any other type throws ClassCastException. Example: low 0
            // and high 4 sum to 4 and return readCardOpt, while a sum of 1 clears pendingMessage
            // and returns Unit.
            val d = args[0] as SunmiPayDevice
            return when (low + high) {
                0 -> d.checkCardCallback
                1 -> d.pendingMessage = null
                4 -> d.readCardOpt
                else -> throw IllegalArgumentException("Unknown device operation ${low + high}")
            }
        }

        private val firstLeftKey = '\u97f3'
        private val firstRightKey = '\u5217'
        private val secondLeftKey = '\ue294'
        private val secondRightKey = '\ufa52'
        private val charShiftKey = 1954096736

        // Decodes an obfuscated string two characters at a time over 16 mixing rounds.
        private fun decodePairs(encoded: String, length: Int): String {
            // Pairs are read as source[index] and source[index + 1], so the source needs an even
            // length. The result is cut to the first length characters.
            val source = encoded.toCharArray()
            val cursor = PairCursor()
            val output = CharArray(source.size)
            cursor.index = 0
            val block = CharArray(2)
            while (cursor.index < source.size) {
                block[0] = source[cursor.index]
                block[1] = source[cursor.index + 1]
                // Each pair goes through 16 rounds: the sum starts at 58224 and drops by 40503 per
                // round. The right half is mixed from the left, then the left from the new right,
                // each round with its own key pair.
                var sum = 58224
                repeat(16) {
                    val right = block[1]
                    val left = block[0]
                    val newRight = WeldariaDeviceManager.Companion.mixHalf(
                        right,
                        (left.code + sum) xor ((left.code shl 4) +
                                (firstLeftKey.code.toLong() xor 0x604feeac9d84220aL).toInt().toChar().code),
                        left.code ushr 5,
                        firstRightKey
                    )
                    block[1] = newRight
                    block[0] = WeldariaDeviceManager.Companion.mixHalf(
                        block[0],
                        (newRight.code + sum) xor ((newRight.code shl 4) +
                                (secondLeftKey.code.toLong() xor 0x604feeac9d84220aL).toInt().toChar().code),
                        newRight.code ushr 5,
                        secondRightKey
                    )
                    sum -= 40503
                }
                output[cursor.index] = block[0]
                output[cursor.index + 1] = block[1]
                // Moves the cursor to the next pair.
                PairCursorSteps.advance(cursor, cursor)
            }
            return String(output, 0, length)
        }

        // Decodes an obfuscated string by shifting each character, then optionally rotating and reversing it.
        private fun decodeShifted(rotation: Int, length: Int, encoded: String, reverse: Boolean, offset: Int): String {
            val source = encoded.toCharArray()
            val cursor = ShiftCursor()
            var output = CharArray(length)
            cursor.index = 0
            while (cursor.index < length) {
                cursor.current = source[cursor.index]
                // Each character is first raised by offset, then passed through shiftChar with
                // charShiftKey.
                output[cursor.index] = cursor.current + offset
                output[cursor.index] = `InternalReader$spinEmvListener$1`.shiftChar(output[cursor.index], charShiftKey)
                SetConfigSteps.advance(cursor, cursor)
            }
            // Rotates left by rotation, which must not exceed length. Example with length 5 and
            // rotation 2: "abcde" has "ab" copied to positions 3 and 4 and "cde" to positions 0 to
            // 2, giving "cdeab".
            if (rotation > 0) {
                cursor.rotation = rotation
                val copy = CharArray(length)
                System.arraycopy(output, 0, copy, 0, length)
                System.arraycopy(copy, 0, output, length - cursor.rotation, cursor.rotation)
                System.arraycopy(copy, cursor.rotation, output, 0, length - cursor.rotation)
            }
            // Reversal runs after rotation, so the example "cdeab" becomes "baedc".
            if (reverse) {
                val reversed = CharArray(length)
                cursor.index = 0
                while (cursor.index < length) {
                    reversed[cursor.index] = output[length - cursor.index - 1]
                    SetConfigSteps.advance(cursor, cursor)
                }
                output = reversed
            }
            return String(output)
        }
    }

    /**
     * Retrieves the name of the device.
     *
     * @return The name of the device.
     */
    override fun getDeviceName(): String {
        return deviceName
    }

    override fun isAvailable(): Boolean {
        return true
    }

    /**
     * The reply is received into a fixed 1024-byte buffer, and the returned length chooses how
     * much of it is kept.
     */
    override fun transceive(bytes: ByteArray): ByteArray {


        val recData: ByteArray = ByteArray(1024)
        KernelLogger.info(
            decodePairs("", 33).intern() + recData,
        )
        // The channel follows the type recorded by the last detection callback. With no reader,
        // the length falls back to 0 and an empty array is returned.
        val dataLen = when (cardType) {
            CardType.CONTACTLESS -> {
                readCardOpt?.transmitApdu(
                    AidlConstants.CardType.NFC.value, bytes, recData
                ) ?: 0;
            }

            CardType.CONTACT -> {
                readCardOpt?.transmitApdu(
                    AidlConstants.CardType.IC.value, bytes, recData
                ) ?: 0
            }

            CardType.MAGNETIC -> {
                readCardOpt?.transmitApdu(
                    AidlConstants.CardType.MAGNETIC.value, bytes, recData
                ) ?: 0
            }

            else -> {
                // Raised when no card has been detected yet, or after bindActivity has reset the
                // type.
                throw ReaderException(decodePairs("", 19).intern())
            }
        }



        KernelLogger.info(
                decodeShifted(16, 30, "", true, 185).intern() + dataLen,
            )

        // copyOfRange needs dataLen between 0 and the 1024-byte buffer size.
        return recData.copyOfRange(0, dataLen)
    }

    private val connectCallback = object : SunmiPayKernel.ConnectCallback {
        // Runs when the SDK binds: it takes the reader, clears the retry, failure and notification
        // flags, and then starts any detection that was deferred.
        override fun onConnectPaySDK() {
            runCatching {
                payKernel?.mReadCardOptV2?.let {readCardOpt = it }
                pendingRetry = false
                checkingCard = false
                listenerNotified = false
                pendingMessage = null

                // Reads and clears the mask before checkCard, so a later connect does not repeat
                // the same request.
                val pendingFlags = checkFlags
                if (pendingFlags != 0) {
                    checkFlags = 0
                    readCardOpt?.checkCard(pendingFlags, checkCardCallback, 120)
                }
            }.onFailure {
                c -> c.printStackTrace()
                KernelLogger.debug(c.toString())
            }
        }

        override fun onDisconnectPaySDK() {
            // Dropping the reader makes activate2 defer detection until the reconnect scheduled
            // 2000 ms later.
            readCardOpt = null
            scheduleInit(2000L)
        }
    }

    init {
        initContext()
    }

    /**
     * The find callbacks store cardType before calling onCardDetected, so a listener that calls
     * transceive right away uses the right channel.
     */
    private val checkCardCallback = object : CheckCardCallbackV2.Stub() {
        private val keystreamSeed = 8066819575376684945L
        private val mixLongKey = -8129128653987572712L
        private val mixIntKey = 631182360
        private val mixCharKey = '\u220c'

        override fun findMagCard(info: Bundle?) {
            KernelLogger.info(decodeKeystream("", 1).intern())
            cardType = CardType.MAGNETIC
            cardListener?.onCardDetected(CardType.MAGNETIC.id)
        }

        override fun findICCard(atr: String?) {
        }

        override fun findRFCard(uuid: String?) {
            // Only logs: cardType is not changed here, so contactless detection relies on
            // findRFCardEx.
            KernelLogger.info(decodeKeystream("", 1).intern());
        }

        override fun onError(code: Int, message: String?) {
            KernelLogger.info(
                decodeKeystream("", 1).intern() + code + decodeMixed(0, '\u7e25', "", "", "").intern() + message
            )

        }

        override fun findICCardEx(info: Bundle?) {
            KernelLogger.info(decodeKeystream("", 1).intern())
            cardType = CardType.CONTACT
            cardListener?.onCardDetected(CardType.CONTACT.id)
        }

        override fun findRFCardEx(info: Bundle?) {
            KernelLogger.info(decodeKeystream("", 1).intern())
            cardType = CardType.CONTACTLESS
            cardListener?.onCardDetected(CardType.CONTACTLESS.id)
        }

        override fun onErrorEx(info: Bundle?) {
            // Missing bundle entries fall back to code 0 and an empty message.
            val code: Int = info?.getInt(decodeKeystream("", 1).intern()) ?: 0
            val message: String = info?.getString(decodeKeystream("", 1).intern()) ?:""
            KernelLogger.info(
                decodeMixed(0, '\u0000', "", "", "").intern() + code + decodeKeystream("", 1).intern() + message
            )
            // After an error, both slots are powered off and detection is cancelled before it
            // restarts.
            readCardOpt?.cardOff(
                AidlConstants.CardType.NFC.value or
                        AidlConstants.CardType.IC.value
            )
            readCardOpt?.cancelCheckCard()
            // Detection restarts for contactless and contact only, not magnetic, and is skipped
            // while a removal pause is running or the reader is stopped.
            if (!active && !stopped) {
                readCardOpt?.checkCard(
                    AidlConstants.CardType.NFC.value or
                            AidlConstants.CardType.IC.value, this, 120
                )
            }

        }

        // Decodes an obfuscated string against an expanded keystream.
        private fun decodeKeystream(encoded: String, length: Int): String {
            val source = encoded.toCharArray()
            val cursor = KeystreamCursor()
            // expand returns the four key characters followed by the data, so decoding starts at
            // index 4 and the key is dropped from the result.
            val output = KeystreamCursor.expand(keystreamSeed xor 0xa5e0ee6c29f53d0eUL.toLong(), source, length)
            cursor.index = 4
            while (cursor.index < output.size) {
                cursor.offset = cursor.index - 4
                // Each data character is XORed with the key character at index % 4 and then
                // unmasked with its position in the data.
                output[cursor.index] = `MelveliaDevice$enableReader$3`.unmaskChar(
                    output[cursor.index].code xor output[cursor.index % 4].code, cursor.offset, keystreamSeed
                )
                LocalizationField.advance(cursor, cursor)
            }
            return String(output, 4, output.size - 4)
        }

        // Decodes an obfuscated string with two evolving key arrays.
        private fun decodeMixed(step: Int, seed: Char, data: String, secondKey: String, firstKey: String): String {
            val firstKeyChars = firstKey.toCharArray()
            val secondKeyChars = secondKey.toCharArray()
            val dataChars = data.toCharArray()
            val cursor = MixCursor()
            val first = firstKeyChars.copyOf()
            val second = secondKeyChars.copyOf()
            // The keys are copied before changes: seed alters first[0] and step is added to
            // second[2], so firstKey needs at least four characters and secondKey at least three.
            first[0] = (first[0].code xor seed.code).toChar()
            second[2] = (second[2].code + step.toChar().code).toChar()
            val output = CharArray(dataChars.size)
            val mask = 0x8f2f888f259f1418UL.toLong()
            cursor.index = 0
            while (cursor.index < dataChars.size) {
                val readIndex = KernelError.readIndex(cursor)
                val writeIndex = KernelConfigResult.Failure.writeIndex(cursor)
                // On each step both key arrays change at positions given by the cursor, so every
                // output character depends on all earlier steps.
                CellInfoList.Companion.mixInto(cursor, first[cursor.index % 4].code * 32718, second[readIndex])
                second[writeIndex] = `InternalReader$spinEmvListener$1`.mixChar(first[writeIndex].code * 32718, second[readIndex])
                first[writeIndex] = cursor.mixed
                // The evolving key character is XORed with the data character and with the three
                // constants, each first unmasked against the same mask.
                output[cursor.index] = (first[writeIndex].code.toLong()
                        xor dataChars[cursor.index].code.toLong()
                        xor (mixLongKey xor mask)
                        xor (mixIntKey.toLong() xor mask).toInt().toLong()
                        xor (mixCharKey.code.toLong() xor mask).toInt().toChar().code.toLong()).toInt().toChar()
                cursor.index++
            }
            return String(output)
        }
    }

    private fun initContext() {
        // Delay 0 posts the bind to the main looper instead of running it inside the constructor.
        scheduleInit(0L)
    }

    override fun activate2(
        enable: Boolean, activity: Activity?
    ) {

        // A disable request is handled as a full stop through bindActivity.
        if (!enable) {
            KernelLogger.info(decodePairs("", 33).intern())
            bindActivity(activity)
            return
        }

        // This local mask shadows the cardType field and leaves the recorded detection type
        // unchanged.
        val cardType =
            AidlConstants.CardType.NFC.value or AidlConstants.CardType.IC.value or AidlConstants.CardType.MAGNETIC.value

        // Clearing stopped allows onErrorEx restarts, the watchdog report and checkActivity pauses
        // again.
        synchronized(lock) {
            stopped = false
        }

        KernelLogger.info(decodePairs("", 32).intern())

        // Once the watchdog has given up on the SDK, each activation only reports the failure
        // message, at most once per listenerNotified cycle.
        if (checkingCard) {
            notifyListener(decodeShifted(143, 155, "", false, 191).intern())
            return
        }

        // If readCardOpt is null, the reader may already be available on the kernel and is stored
        // for later calls.
        var opt = readCardOpt
        if (opt == null) {
            opt = payKernel?.mReadCardOptV2
            if (opt != null) readCardOpt = opt
        }
        if (opt == null) {
            // With no reader, the mask is stored for onConnectPaySDK, and a new init starts only
            // if none is pending.
            checkFlags = cardType
            if (!pendingRetry) {
                initContext()
            }
            return
        }

        runCatching {
            // Clears any deferred mask so a later connect does not start a second detection.
            checkFlags = 0
            opt.checkCard(cardType, checkCardCallback, 120)
        }.onFailure {
            val prefix = decodeShifted(11, 20, "", true, 180).intern()
            it.printStackTrace()
            KernelLogger.info(prefix + it)
        }


    }

    override fun setCardListener(cardListener: CardListener?) {
        // Set the card listener
        this.cardListener = cardListener;

        val temp = pendingMessage
        // Delivers a message kept by notifyListener, but only if none was delivered since the last
        // reset.
        if (cardListener != null && temp != null && !listenerNotified) {
            listenerNotified = true
            pendingMessage = null
            cardListener.onCardRead(temp)
        }

    }

    /**
     * Stops contact card detection and polls the contact slot until the card is removed,
     * then restarts detection and notifies the listener.
     *
     * @param activity Not used.
     * @return False if the reader is stopped, true otherwise.
     */
    override fun checkActivity(activity: Activity?): Boolean {
        // Under lock, a stopped reader refuses to pause, and an earlier polling job is cancelled
        // so only one poller runs.
        synchronized(lock) {
            if (stopped) return false
            job?.cancel()
            active = true
        }
        // The contact slot is powered off and detection cancelled. While active is true, onErrorEx
        // does not restart detection.
        readCardOpt?.cardOff(
            AidlConstants.CardType.IC.value
        )
        readCardOpt?.cancelCheckCard()
        job = scope.launch {
            // Counts consecutive polls returning 1; a failed call or any other value resets the
            // count to 0.
            var statusCount = 0
            while (isActive) {
                val status = runCatching {
                    readCardOpt?.getCardExistStatus(AidlConstants.CardType.IC.value)
                }.getOrNull()
                // Three consecutive polls reporting status 1 end the pause.
                if (status == null || status != 1) {
                    statusCount = 0
                } else {
                    statusCount++
                    if (statusCount >= 3) {
                        KernelLogger.info("")
                        // active is cleared before checkCard restarts detection for all three
                        // types, so onErrorEx may restart it again.
                        active = false
                        readCardOpt?.checkCard(
                            AidlConstants.CardType.NFC.value or
                                    AidlConstants.CardType.IC.value or
                                    AidlConstants.CardType.MAGNETIC.value, checkCardCallback, 120
                        )
                        cardListener?.onCardRemoved()
                        break
                    }
                }
                // At 200 ms between polls, three matching polls take at least about 400 ms from
                // the first one.
                delay(200L)
            }
        }
        return true
    }

    /**
     * Stops card detection, powers off the card slots and resets the reader state.
     *
     * @param activity Not used.
     */
    override fun bindActivity(activity: Activity?) {

        // Setting stopped under lock stops checkActivity pauses and onErrorEx restarts from
        // starting detection again.
        synchronized(lock) {
            stopped = true
            job?.cancel()
            job = null
            active = false
        }
        readCardOpt?.cardOff(
            AidlConstants.CardType.NFC.value or
                    AidlConstants.CardType.IC.value or
                    AidlConstants.CardType.MAGNETIC.value
        )
        readCardOpt?.cancelCheckCard()
        // Resetting the type makes transceive throw until the next card is detected.
        cardType = CardType.UNDETERMINED
        checkFlags = 0
        listenerNotified = false
        pendingMessage = null
    }

    private fun scheduleInit(delayMs: Long) {
        // Each call takes a new generation. Example: init 0 takes counter 1, and a disconnect then
        // takes 2, so the first watchdog sees 2 and returns without acting.
        val counter = retryCounter.incrementAndGet()
        pendingRetry = true
        Handler(Looper.getMainLooper()).postDelayed({
            runCatching {
                // A failed bind is only logged, and the watchdog below still runs.
                payKernel = SunmiPayKernel.getInstance()

                payKernel?.initPaySDK(context, connectCallback)
            }.onFailure {
                KernelLogger.debug(decodePairs("", 13).intern() + it)
            }

            Handler(Looper.getMainLooper()).postDelayed({
                if (retryCounter.get() != counter) return@postDelayed

                // Success or a stop only clears pendingRetry, with no report to the listener.
                if (readCardOpt != null) {
                    pendingRetry = false
                    return@postDelayed
                }

                if (stopped) {
                    pendingRetry = false
                    return@postDelayed
                }

                // The SDK is treated as failed: the deferred mask is dropped and later activate2
                // calls report the message instead of starting detection.
                checkingCard = true
                pendingRetry = false
                checkFlags = 0
                val message = decodeShifted(28, 72, "", true, 193).intern()
                KernelLogger.error(decodeShifted(13, 15, "", false, 193).intern() + message)
                notifyListener(message)

            }, 3000)

        }, delayMs)

    }

    // Hands the message to the listener once, or keeps it until a listener is set.
    private fun notifyListener(message: String) {
        // After one delivery, further messages are dropped until connect or bindActivity clears
        // the flag.
        if (listenerNotified) return
        val listener = cardListener
        if (listener == null) {
            pendingMessage = message
            return
        }
        listenerNotified = true
        pendingMessage = null
        listener.onCardRead(message)
    }
}
