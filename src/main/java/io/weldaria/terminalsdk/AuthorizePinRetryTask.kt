/*
 * Makes one more authorization attempt for a PIN retry and, when the use case reports success,
 * hands control back to the terminal's PIN collection flow with a retry count one higher. The use
 * case and the reader envelope sent for authorization are read from the terminal when the task
 * runs. The envelope captured from the reader is only forwarded to the next PIN flow.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.library.ReaderEnvelope
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.data.usecases.AuthorizeUseCase
import io.weldaria.terminalsdk.listeners.AuthorizeListener

internal class AuthorizePinRetryTask(
    private val terminal: Terminal,
    private val location: Location?,
    private val intentUUID: String,
    private val customerReferenceNumber: String?,
    private val surchargeAmount: Long?,
    private val taxPercentage: Long?,
    private val authorizeListener: AuthorizeListener,
    private val pinRetryCount: Int,
    private val allowContactEmvContinuation: Boolean,
    private val readerEnvelopeFromReader: ReaderEnvelope,
) {
    suspend operator fun invoke() {
        val authorizeUseCase: AuthorizeUseCase = terminal.provideAuthorizeUseCase()
        val currentEnvelope = terminal.readerEnvelope
        
        // A null location is sent as Location(0.0, 0.0). The count sent is one above the
        // constructor's, so a task built with 0 reports 1.
        val success = authorizeUseCase.invoke(
            readerEnvelope = currentEnvelope,
            location = location ?: Location(0.0, 0.0),
            id = intentUUID,
            customerReferenceNumber = customerReferenceNumber,
            surchargeAmount = surchargeAmount,
            taxPercentage = taxPercentage,
            authorizeListener = authorizeListener,
            isPinRequired = true,  // Mark as PIN-related retry
            pinRetryCount = pinRetryCount + 1,  // Increment retry count
            onIntermediateAuthorizeResponse = terminal.buildIntermediateAuthorizeResponseHandler(
                allowContactEmvContinuation = allowContactEmvContinuation,
                terminalClientTransactionId = intentUUID,
                authorizeListener = authorizeListener
            )
        )

        // On false the task returns without re-entering the flow. The next flow gets the same
        // raised count, so each round adds exactly one.
        if (success) {
            // Re-enter the PIN collection flow for the next attempt.
            terminal.handleAuthorizePinFlow(
                location = location,
                intentUUID = intentUUID,
                customerReferenceNumber = customerReferenceNumber,
                surchargeAmount = surchargeAmount,
                taxPercentage = taxPercentage,
                authorizeListener = authorizeListener,
                readerEnvelopeFromReader = readerEnvelopeFromReader,
                pinRetryCount = pinRetryCount + 1,
                allowContactEmvContinuation = allowContactEmvContinuation
            )
        }
    }
}
