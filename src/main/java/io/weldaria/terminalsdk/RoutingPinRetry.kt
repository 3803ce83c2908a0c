/*
 * Runs one step of the routing PIN retry loop as a Terminal extension. It calls the routing
 * execute use case with the retry count raised by one, the installment count and an intermediate
 * purchase response handler keyed by the session's intent id. If the use case returns true, it
 * re-enters handleRoutingExecutePinFlow with that same raised count.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.library.ReaderEnvelope
import io.weldaria.terminalsdk.listeners.SendTransactionListener

/**
 * Re-executes the routing session with the next PIN retry count and restarts
 * the routing PIN flow when the use case reports that a retry is needed.
 */
internal suspend fun Terminal.routingPinRetry(
    updatedSession: RoutingSession,
    selectedAcquirerTerminalId: String,
    customerReferenceNumber: String,
    sendTransactionListener: SendTransactionListener,
    pinRetryCount: Int,
    numberOfInstallments: Int?,
    allowContactEmvContinuation: Boolean,
    readerEnvelopeFromReader: ReaderEnvelope?
) {
    // The use case is built and invoked immediately with positional arguments, so the true flag,
    // pinRetryCount + 1 and numberOfInstallments must stay in the use case's parameter order. A
    // null installment count is passed through unchanged.
    val shouldRetry =
        provideRoutingExecuteUseCase(
        )(
            updatedSession,
            selectedAcquirerTerminalId,
            customerReferenceNumber,
            sendTransactionListener,
            true,
            pinRetryCount + 1,
            numberOfInstallments,



            buildIntermediatePurchaseResponseHandler(
                allowContactEmvContinuation = allowContactEmvContinuation,
                uuid = updatedSession.intentId,
                sendTransactionListener = sendTransactionListener
            )
        )

    // A false result returns without restarting the PIN flow.
    if (shouldRetry) {
        // Uses the same raised count the use case saw; for example, 1 becomes 2 in both calls.
        handleRoutingExecutePinFlow(
            updatedSession = updatedSession,
            selectedAcquirerTerminalId = selectedAcquirerTerminalId,
            customerReferenceNumber = customerReferenceNumber,
            sendTransactionListener = sendTransactionListener,
            readerEnvelopeFromReader = readerEnvelopeFromReader,
            pinRetryCount = pinRetryCount + 1,
            numberOfInstallments = numberOfInstallments,
            allowContactEmvContinuation = allowContactEmvContinuation
        )
    }
}
