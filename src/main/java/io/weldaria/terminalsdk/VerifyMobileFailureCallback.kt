package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.VerifyMobileListener
import io.weldaria.terminalsdk.listeners.failures.VerifyMobileFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Callback for handling verify mobile failure events.
 *
 * @property verifyMobileListener Listener that will receive the failure callback.
 * @property e Exception that caused the failure.
 */
internal class VerifyMobileFailureCallback(
    private val verifyMobileListener: VerifyMobileListener,
    private val e: Exception
) : () -> Unit {
    /**
     * Executes the failure callback, invoking both the verify mobile failure and Weldaria exception callbacks.
     */
    override fun invoke() {
        // The listener always hears the failure first, then the wrapped exception; e.message may
        // be null, so the failure can carry no text.
        val exception = WeldariaException.fromThrowable(e)
        verifyMobileListener.onVerifyMobileFailure(
            VerifyMobileFailure.VerificationFailure(e.message)
        )
        verifyMobileListener.onWeldariaException(exception)
    }
}
