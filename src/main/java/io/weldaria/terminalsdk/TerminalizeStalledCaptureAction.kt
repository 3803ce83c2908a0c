/*
 * Notifies the capture-with-tap listener that its transaction stalled. The listener is non-null,
 * so neither notification is skipped.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.CaptureAuthorizationWithTapListener
import io.weldaria.terminalsdk.listeners.failures.CaptureAuthorizationWithTapFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class TerminalizeStalledCaptureAction(
    private val captureAuthorizationWithTapListener: CaptureAuthorizationWithTapListener,
    private val terminal: Terminal,
) : () -> Unit {
    /**
     * Reports CaptureAuthorizationWithTapFailure.Failure, then onWeldariaException, both with
     * terminal.stalledTransactionMessage, matching the authorize and installments stalled paths.
     */
    override fun invoke() {
        // The exception is built before the failure callback but is delivered only after it.
        val exception = WeldariaException.local(terminal.stalledTransactionMessage)
        // Capture failures use CaptureAuthorizationWithTapFailure.Failure, whereas the
        // installments path uses SendTransactionFailure.TransactionFailure.
        captureAuthorizationWithTapListener.onCaptureAuthorizationWithTapFailure(
            CaptureAuthorizationWithTapFailure.Failure(
                terminal.stalledTransactionMessage
            )
        )
        captureAuthorizationWithTapListener.onWeldariaException(
            exception
        )
    }
}
