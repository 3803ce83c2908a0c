package io.weldaria.softpos.kernelsdk

import android.app.Activity
import io.weldaria.softpos.kernelsdk.data.CardType
import io.weldaria.softpos.kernelsdk.nfc.CardListener
import io.weldaria.softpos.kernelsdk.nfc.NfcSessionManager
import io.weldaria.softpos.kernelsdk.nfc.WeldariaDeviceManager
import io.weldaria.softpos.kernelsdk.utils.KernelError
import io.weldaria.softpos.kernelsdk.utils.KernelLogger
import io.weldaria.spin.ISpinEMV
import io.weldaria.spin.SpinEMVTransactionData
import io.weldaria.spin.msg.SpinEMVMessage
import io.weldaria.spin.msg.SpinEMVMessageSignal
import io.weldaria.spin.msg.SpinEMVOutcomeSet
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * One card read: sets up the NFC device ([runInitReader]), runs the kernel against the card once it
 * is presented, and reports the kernel's messages to [callBack]. Created by [KernelSDKDelegate].
 */
internal class InternalReader(
    private val emvKernel: ISpinEMV,
    private val emvData: SpinEMVTransactionData,
    private val activity: Activity,
    private val callBack: KernelCallBack,
    private val isCashBack: Boolean,
    private val merchant: VasMerchant?,
) {
    private val closed = AtomicBoolean(false)
    private val cancelled = AtomicBoolean(false)
    private val messageSetReady = AtomicBoolean(false)
    private val readingFlag = AtomicBoolean(false)

    /** Set when the card holder skipped the offline PIN (empty PIN block); an online PIN is asked then. */
    private val pinSkipped = AtomicBoolean(false)
    private val transactionEndedOnce = AtomicBoolean(false)
    private val callbackActive = AtomicBoolean(true)

    private var deviceManager: WeldariaDeviceManager? = null
    private var cardType: CardType = CardType.UNDETERMINED
    private var startedCallback: ((ISpinEMV) -> Unit)? = null

    /** False only while a PIN is wanted on the plain Android reader, which then stays open for the PIN screen. */
    private var closeReaderOnResult: Boolean = true

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val spinEmvListener: SpinEmvListener = SpinEmvListener(this)

    private val transactionEnded: () -> Unit = { endTransactionOnce() }

    private val cardListener = object : CardListener {
        override fun onCardDetected() {
            nfcCommunicationRunner()
        }

        override fun onCardRead(data: String) {
            nfcCommunicationRunner()
        }

        override fun onError(code: Int) {
            cardType = CardType.getType(code)
            nfcCommunicationRunner()
        }
    }

    init {
        initReader()
    }

    fun initReader() = runInitReader(this)

    /** Runs the kernel against the presented card: the kernel gives each command, the device its response. */
    private fun nfcCommunicationRunner() {
        if (closed.get() || cancelled.get()) return
        scope.launch {
            readingFlag.set(false)
            updateState(KernelState.Waiting)
            startedCallback?.invoke(emvKernel)
            var response = ByteArray(0)
            var error = 0
            while (!closed.get() && !cancelled.get() && !readingFlag.get()) {
                val command = emvKernel.transceive(error, response)
                if (command == null || command.isEmpty()) break
                val answer = deviceManager?.transceive(command)
                error = if (answer == null) 1 else 0
                response = answer ?: ByteArray(0)
            }
        }
    }

    private fun onMessage(message: SpinEMVMessage): Job = scope.launch { runOnMessage(message, this@InternalReader) }

    private fun updateState(state: KernelState) {
        if (callbackActive.get()) callBack.updateReaderState(state)
    }

    private fun updateUi(message: KernelUiMessage) {
        if (callbackActive.get()) callBack.updateUiMessage(message)
    }

    private fun endTransactionOnce() {
        if (transactionEndedOnce.compareAndSet(false, true)) {
            emvKernel.endTransaction()
        }
    }

    /** Stops reporting to the caller; the reader itself is closed by [close]. */
    fun updateCallbackState() {
        cancelled.set(true)
        callbackActive.set(false)
    }

    /** Detaches from the device and frees the NFC session; reader mode stays on while a PIN is wanted on the plain Android reader. */
    fun close() {
        closed.set(true)
        deviceManager?.setCardListener(null)
        if (closeReaderOnResult) deviceManager?.setNfcEnabled(false, activity)
        NfcSessionManager.release(this)
    }

    companion object {
        @JvmStatic fun getClosed(r: InternalReader): AtomicBoolean = r.closed
        @JvmStatic fun getCancelled(r: InternalReader): AtomicBoolean = r.cancelled
        @JvmStatic fun getMessageSetReady(r: InternalReader): AtomicBoolean = r.messageSetReady
        @JvmStatic fun getReadingFlag(r: InternalReader): AtomicBoolean = r.readingFlag
        @JvmStatic fun getActivity(r: InternalReader): Activity = r.activity
        @JvmStatic fun getDeviceManager(r: InternalReader): WeldariaDeviceManager? = r.deviceManager
        @JvmStatic fun setDeviceManager(r: InternalReader, manager: WeldariaDeviceManager?) { r.deviceManager = manager }
        @JvmStatic fun setCardType(r: InternalReader, type: CardType) { r.cardType = type }
        @JvmStatic fun getSpinEmv(r: InternalReader): ISpinEMV = r.emvKernel
        @JvmStatic fun getEmv(r: InternalReader): ISpinEMV = r.emvKernel
        @JvmStatic fun getMessageListener(r: InternalReader): SpinEmvListener = r.spinEmvListener
        @JvmStatic fun getTransactionData(r: InternalReader): SpinEMVTransactionData = r.emvData
        @JvmStatic fun setStartedCallback(r: InternalReader, callback: (ISpinEMV) -> Unit) { r.startedCallback = callback }
        @JvmStatic fun getCallBack(r: InternalReader): KernelCallBack = r.callBack
        @JvmStatic fun isPinSkipped(r: InternalReader): Boolean = r.pinSkipped.get()
        @JvmStatic fun setFlag(r: InternalReader, value: Boolean) { r.closeReaderOnResult = value }
        @JvmStatic fun getTransactionEnded(r: InternalReader): () -> Unit = r.transactionEnded

        /** Ends the kernel transaction after a failed setup, so the next read starts clean. */
        @JvmStatic fun tryAgainStatic(r: InternalReader) = RestartTransactionHandler(r).invoke(r.emvKernel)

        @JvmStatic fun launchUiSignal(r: InternalReader, signal: SpinEMVMessageSignal): Job =
            r.scope.launch { runOnUpdateUi(signal, r) }

        @JvmStatic fun launchCardData(r: InternalReader, set: SpinEMVOutcomeSet): Job =
            r.scope.launch { runOnCardDataRetrieved(set, r) }

        /**
         * The obfuscated call indirection of the reader: the operation is the sum of the third and
         * sixth arguments (the others only mask it). 1 reports a [KernelState], 6 gives the
         * PIN-skipped flag, 8 the card listener, 9 handles a kernel message, 12 reports a UI message.
         */
        @JvmStatic
        fun dispatch(seed: Int, args: Array<out Any?>, low: Int, a: Int, b: Int, high: Int, c: Int): Any? {
            val reader = args[0] as InternalReader
            return when (low + high) {
                1 -> reader.updateState(args[1] as KernelState)
                6 -> reader.pinSkipped
                8 -> reader.cardListener
                9 -> reader.onMessage(args[1] as SpinEMVMessage)
                12 -> reader.updateUi(args[1] as KernelUiMessage)
                else -> throw IllegalArgumentException("Unknown reader operation ${low + high}")
            }
        }

        // Primitive of the hidden-string decoders; it lives in the kernel's native library.
        @JvmStatic external fun decodeChar(value: Char, first: Any?, second: Any?): Long
        @JvmStatic external fun scrambleChar(value: Char, first: Any?, second: Any?): Long
        @JvmStatic external fun transformChar(value: Char, first: Any?, second: Any?): Long
    }
}
