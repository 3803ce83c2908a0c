package io.weldaria.softpos.library

import io.weldaria.softpos.kernelsdk.KernelCallBack
import io.weldaria.softpos.kernelsdk.KernelState
import io.weldaria.softpos.kernelsdk.KernelUiMessage
import io.weldaria.softpos.utils.WeldaRiaError
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * One card read for [params]: turns the kernel's reports into [ReaderJobState]s and publishes them
 * on its flow (collected through collectReaderFlow) until a final state.
 */
internal class ReaderJob(val params: ReadCardParams) {

    val states = MutableSharedFlow<ReaderJobState>(replay = 1, extraBufferCapacity = 16)

    val schemes = MutableSharedFlow<PaymentCardScheme?>(replay = 1, extraBufferCapacity = 4)

    private val completion = CompletableDeferred<ReaderJobState>()

    val kernelCallBack: KernelCallBack = object : KernelCallBack {
        // No offline PIN pad on the reader: an empty PIN block makes the kernel ask for an online PIN.
        override fun collectOfflinePin(): ByteArray = ByteArray(0)

        override fun updatePaymentNetwork(applicationIdentifier: String) {
            schemes.tryEmit(PaymentCardScheme.entries.firstOrNull { it.name == applicationIdentifier })
        }

        override fun updateReaderState(kernelState: KernelState) {
            toReaderJobState(kernelState)?.let { publish(it) }
        }

        override fun updateUiMessage(kernelUiMessage: KernelUiMessage) {
            params.readerJobCallBack.onTransactionUiMessage(
                TransactionUiMessage(
                    kernelUiMessage.messageAr,
                    kernelUiMessage.messageEn,
                    kernelUiMessage.messageTr,
                    kernelUiMessage.holdTime,
                ),
            )
        }
    }

    /** Publishes a state; states after the final one are dropped. */
    fun publish(state: ReaderJobState) {
        if (completion.isCompleted) return
        states.tryEmit(state)
        if (isFinal(state)) completion.complete(state)
    }

    /** The final state, or null when none came within [timeoutMillis]. */
    suspend fun awaitCompletion(timeoutMillis: Long): ReaderJobState? =
        withTimeoutOrNull(timeoutMillis) { completion.await() }

    companion object {
        fun isFinal(state: ReaderJobState): Boolean =
            state is ReaderJobState.Reader.ReaderResult ||
                state is ReaderJobState.Reader.HostActionRequired ||
                state is ReaderJobState.Reader.Error

        /**
         * The reader state for a kernel state: Waiting stays Waiting, Finished (card data taken)
         * becomes Reading, a card read becomes a result carrying its envelope, and a kernel error an
         * error. A read that wants a PIN is a result too: the PIN is read afterwards with readPin.
         */
        fun toReaderJobState(state: KernelState): ReaderJobState? = when (state) {
            is KernelState.Waiting -> ReaderJobState.Reader.Waiting
            is KernelState.Finished -> ReaderJobState.Reader.Reading
            is KernelState.Error -> ReaderJobState.Reader.Error(WeldaRiaError.GeneralError(state.error.message))
            is KernelState.ReaderResult -> ReaderJobState.Reader.ReaderResult(envelope(state.dataRecord, state.cvm, state.kernelId))
            is KernelState.PinRequested -> ReaderJobState.Reader.ReaderResult(envelope(state.dataRecord, state.cvm, state.kernelId))
        }

        private fun envelope(dataRecord: ByteArray, cvm: String, kernelId: String): ReaderEnvelope =
            ReaderEnvelope(
                JSONObject()
                    .put("data_record", dataRecord.joinToString("") { ByteHexFormatter(it) })
                    .put("cvm", cvm)
                    .put("kernel_id", kernelId)
                    .toString(),
            )
    }
}
