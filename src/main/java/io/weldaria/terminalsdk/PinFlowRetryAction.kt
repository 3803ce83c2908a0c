/*
 * Re-sends a purchase after PIN entry and, when the send asks for another try, starts the PIN flow
 * again with a higher count. It asks terminal for the send use case, its current reader envelope
 * and an intermediate-response handler. It then runs the send with afterPin set and uses the
 * Boolean result to decide whether to loop back into terminal.handlePinFlow.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.library.ReaderEnvelope
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.data.dto.Vas
import io.weldaria.terminalsdk.listeners.SendTransactionListener
import kotlinx.coroutines.CoroutineScope

internal class PinFlowRetryAction(
    private val terminal: Terminal,
    private val location: Location,
    private val intentUUID: String,
    private val customerReferenceNumber: String?,
    private val surchargeAmount: Long?,
    private val taxPercentage: Long?,
    private val sendTransactionListener: SendTransactionListener,
    private val pinRetryCount: Int,
    private val allowContactEmvContinuation: Boolean,
    private val vas: Vas?,
    private val withTokenization: Boolean,
    private val readerEnvelopeFromReader: ReaderEnvelope,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val sendTransactionUseCase = terminal.provideSendTransactionUseCase()
        // The send uses terminal.readerEnvelope, not readerEnvelopeFromReader; the latter is only
        // passed on to handlePinFlow for a further round.
        val envelope = terminal.readerEnvelope
        val handler = terminal.buildIntermediatePurchaseResponseHandler(
            allowContactEmvContinuation,
            intentUUID,
            sendTransactionListener
        )
        val shouldRetry = sendTransactionUseCase(
            readerEnvelope = envelope,
            location = location,
            uuid = intentUUID,
            customerReferenceNumber = customerReferenceNumber,
            surchargeAmount = surchargeAmount,
            taxPercentage = taxPercentage,
            sendTransactionListener = sendTransactionListener,
            afterPin = true,
            pinRetryCount = pinRetryCount + 1,
            onIntermediatePurchaseResponse = handler,
            vas = vas,
            withTokenization = withTokenization
        )
        // When shouldRetry is false, the action ends after the send.
        if (shouldRetry) {
            terminal.handlePinFlow(
                location = location,
                intentUUID = intentUUID,
                customerReferenceNumber = customerReferenceNumber,
                surchargeAmount = surchargeAmount,
                taxPercentage = taxPercentage,
                sendTransactionListener = sendTransactionListener,
                readerEnvelopeFromReader = readerEnvelopeFromReader,
                pinRetryCount = pinRetryCount + 1,
                allowContactEmvContinuation = allowContactEmvContinuation,
                vas = vas,
                withTokenization = withTokenization
            )
        }
    }
}
