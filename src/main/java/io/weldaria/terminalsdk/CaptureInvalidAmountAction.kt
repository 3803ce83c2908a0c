/*
 * Zero-argument action that reports an invalid capture amount on two listener channels, a typed
 * capture failure and then a locally built exception, both carrying the same shared message.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.CaptureAuthorizationListener
import io.weldaria.terminalsdk.listeners.failures.CaptureAuthorizationFailure
import io.weldaria.terminalsdk.utils.INVALID_PAYMENT_AMOUNT_MESSAGE
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Reports an out-of-range capture amount to the capture listener, then fires onWeldariaException.
 */
internal class CaptureInvalidAmountAction(private val captureAuthorizationListener: CaptureAuthorizationListener) : () -> Unit {
    override fun invoke() {
        val ex = WeldariaException.local(INVALID_PAYMENT_AMOUNT_MESSAGE)
        captureAuthorizationListener.onCaptureAuthorizationFailure(
            CaptureAuthorizationFailure.Failure(INVALID_PAYMENT_AMOUNT_MESSAGE)
        )
        // Runs last, so the listener sees the typed failure before the generic exception.
        captureAuthorizationListener.onWeldariaException(ex)
    }
}
