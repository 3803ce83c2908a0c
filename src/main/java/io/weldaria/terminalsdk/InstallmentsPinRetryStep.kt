package io.weldaria.terminalsdk

import io.weldaria.softpos.library.ReaderEnvelope
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.listeners.InstallmentsListener

/**
 * PIN retry: sends the installments transaction again as a retry with the incremented
 * retry count and, when the use case reports success, re-drives the PIN flow.
 *
 * Used by `Terminal.handleInstallmentsPinFlow`.
 */
class InstallmentsPinRetryStep(
    private val terminal: Terminal,
    private val location: Location,
    private val intentUUID: String,
    private val numberOfInstallments: Int,
    private val customerReferenceNumber: String,
    private val installmentsListener: InstallmentsListener,
    private val pinRetryCount: Int,
    private val readerEnvelopeFromReader: ReaderEnvelope?
) {
    suspend operator fun invoke() {
        val sendInstallmentsUseCase = terminal.provideSendInstallmentsUseCase()
        // The resend uses the terminal's current envelope, not readerEnvelopeFromReader, with
        // afterPin and isPinRequired both true and the count bumped once, e.g. 2 becomes 3.
        val retried = sendInstallmentsUseCase(
            readerEnvelope = terminal.readerEnvelope,
            location = location,
            uuid = intentUUID,
            numberOfInstallments = numberOfInstallments,
            customerReferenceNumber = customerReferenceNumber,
            installmentsListener = installmentsListener,
            afterPin = true,
            isPinRequired = true,
            pinRetryCount = pinRetryCount + 1
        )
        // Only an explicit true re-drives the flow, with the same bumped count and the reader's
        // envelope; false or null ends this step with no callback from here.
        if (retried == true) {
            terminal.handleInstallmentsPinFlow(
                location = location,
                intentUUID = intentUUID,
                numberOfInstallments = numberOfInstallments,
                customerReferenceNumber = customerReferenceNumber,
                installmentsListener = installmentsListener,
                pinRetryCount = pinRetryCount + 1,
                readerEnvelope = readerEnvelopeFromReader
            )
        }
    }
}
