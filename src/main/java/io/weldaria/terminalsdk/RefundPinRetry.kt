/*
 * Runs one step of the refund PIN retry loop as a Terminal extension. It calls the refund use case
 * with the retry count raised by one. It also passes an intermediate response handler that
 * forwards completion, failure, contact-EMV and request-completed events to the refund listener.
 * If the use case returns true, it re-enters handleRefundPinFlow with the same raised count.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.library.ReaderEnvelope
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.listeners.RefundTransactionListener

/**
 * Re-sends the refund with the next PIN retry count and restarts the refund
 * PIN flow when the use case reports that a retry is needed.
 */
internal suspend fun Terminal.refundPinRetry(
    location: Location,
    intentUUID: String,
    refundUUID: String,
    customerReferenceNumber: String,
    refundTransactionListener: RefundTransactionListener,
    pinRetryCount: Int,
    allowContactEmvContinuation: Boolean,
    readerEnvelopeFromReader: ReaderEnvelope?
) {
    // provideRefundTransactionUseCase() builds the use case, which is then invoked at once. The
    // true flag and pinRetryCount + 1 are positional, so their order must match the use case's
    // parameter list; with pinRetryCount 0 the use case sees 1.
    val shouldRetry =
        provideRefundTransactionUseCase(
        )(
            readerEnvelope,
            location,
            intentUUID,
            refundUUID,
            customerReferenceNumber,
            refundTransactionListener,
            true,
            pinRetryCount + 1,



            buildIntermediateRefundResponseHandler(
                allowContactEmvContinuation = allowContactEmvContinuation,
                intentUUID = refundUUID,
                sourceName = "refund",
                onCompleted = RefundPinRequiredCallback(refundTransactionListener),
                onFailure = RefundPinRequiredFailureAction(refundTransactionListener),
                onContactEmvRequired = {
                    refundTransactionListener.onTransactionLifecycleEvent(
                        TransactionLifecycleEvent.ContactEmvRequired
                    )
                },
                onRequestCompleted = { resp ->
                    refundTransactionListener.onTransactionLifecycleEvent(
                        TransactionLifecycleEvent.RequestCompleted(terminalRrn = resp.rrn)
                    )
                }
            )
        )

    // A false result returns without restarting the PIN flow, so any further outcome reaches the
    // listener only through the handler's callbacks.
    if (shouldRetry) {
        // Passes the same raised count the use case received; for example, 2 becomes 3 in both
        // calls, so the resend and the restarted PIN flow agree on the attempt number.
        handleRefundPinFlow(
            location = location,
            intentUUID = intentUUID,
            refundUUID = refundUUID,
            customerReferenceNumber = customerReferenceNumber,
            refundTransactionListener = refundTransactionListener,
            readerEnvelopeFromReader = readerEnvelopeFromReader,
            pinRetryCount = pinRetryCount + 1,
            allowContactEmvContinuation = allowContactEmvContinuation
        )
    }
}
