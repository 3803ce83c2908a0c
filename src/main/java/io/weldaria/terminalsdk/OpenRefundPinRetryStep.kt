/*
 * Resends an open refund after a PIN retry and, when that succeeds, hands control back to the
 * terminal's PIN flow. Invoke gets the refund use case from the terminal and sends the refund
 * again, routing intermediate refund responses to the listener's completed or failure callbacks.
 * Both the resend and the flow call get a count one higher than the stored one.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.library.ReaderEnvelope
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.listeners.OpenRefundListener

/**
 * PIN retry: sends the open refund again with the incremented retry count and, when the
 * use case reports success, re-drives the PIN flow.
 *
 * Used by `Terminal.handleOpenRefundPinFlow`.
 */
class OpenRefundPinRetryStep(
    private val terminal: Terminal,
    private val location: Location,
    private val intentUUID: String,
    private val customerReferenceNumber: String,
    private val openRefundListener: OpenRefundListener,
    private val pinRetryCount: Int,
    private val allowContactEmvContinuation: Boolean,
    private val readerEnvelopeFromReader: ReaderEnvelope?
) {
    suspend operator fun invoke() {
        val openRefundUseCase = terminal.provideOpenRefundUseCase()
        // The resend uses the terminal's current envelope; readerEnvelopeFromReader is passed only
        // to the next PIN flow.
        val retried = openRefundUseCase(
            readerEnvelope = terminal.readerEnvelope,
            location = location,
            intentUUID = intentUUID,
            customerReferenceNumber = customerReferenceNumber,
            openRefundListener = openRefundListener,
            isPinRequired = true,
            pinRetryCount = pinRetryCount + 1,
            onIntermediateRefundResponse = terminal.buildIntermediateRefundResponseHandler(
                allowContactEmvContinuation = allowContactEmvContinuation,
                intentUUID = intentUUID,
                sourceName = "open refund",
                onCompleted = OpenRefundCompletedCallback(openRefundListener),
                onFailure = OpenRefundFailureAction(openRefundListener)
            )
        )
        // Only a literal true continues; any other result ends the step here with no further call.
        if (retried == true) {
            // A stored count of 1 arrives here as 2, matching the count sent in the resend.
            terminal.handleOpenRefundPinFlow(
                location = location,
                intentUUID = intentUUID,
                customerReferenceNumber = customerReferenceNumber,
                openRefundListener = openRefundListener,
                pinRetryCount = pinRetryCount + 1,
                allowContactEmvContinuation = allowContactEmvContinuation,
                readerEnvelope = readerEnvelopeFromReader
            )
        }
    }
}
