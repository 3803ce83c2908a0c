/*
 * Resends the routing installments request after a PIN retry with the count raised by one, and
 * re-enters the PIN flow when the use case returns true. Each round adds one, so from 0 the
 * request goes out with 1, then 2.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.library.ReaderEnvelope
import io.weldaria.terminalsdk.listeners.SendTransactionListener

/**
 * Retries the routing installments request after a PIN retry and, when the use case asks for it,
 * restarts the PIN flow with the incremented retry count.
 */
internal suspend fun Terminal.routingInstallmentsPinRetry(
    updatedSession: RoutingSession,
    selectedAcquirerTerminalId: String,
    customerReferenceNumber: String,
    sendTransactionListener: SendTransactionListener,
    readerEnvelopeFromReader: ReaderEnvelope,
    pinRetryCount: Int,
    numberOfInstallments: Int?,
    allowContactEmvContinuation: Boolean,
) {
    // The response handler is built from the continuation flag, the session's intent id and the
    // same listener.
    val retryPin = provideRoutingInstallmentsUseCase().invoke(
        updatedSession,
        selectedAcquirerTerminalId,
        customerReferenceNumber,
        sendTransactionListener,
        true,
        pinRetryCount + 1,
        numberOfInstallments,
        buildIntermediatePurchaseResponseHandler(
            allowContactEmvContinuation,
            updatedSession.intentId,
            sendTransactionListener,
        ),
    )
    if (retryPin) {
        // Gets the raised count as well, so the next retry builds on it.
        handleRoutingInstallmentsPinFlow(
            updatedSession,
            selectedAcquirerTerminalId,
            customerReferenceNumber,
            sendTransactionListener,
            readerEnvelopeFromReader,
            pinRetryCount + 1,
            numberOfInstallments,
            allowContactEmvContinuation,
        )
    }
}
