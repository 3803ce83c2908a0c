package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.VerifyEmailListener
import io.weldaria.terminalsdk.listeners.failures.VerifyEmailFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Callback for handling email verification failure events.
 *
 * @property verifyEmailListener Listener that will receive the failure callback.
 * @property e Exception that caused the failure.
 */
internal class VerifyEmailFailureCallback(
    private val verifyEmailListener: VerifyEmailListener,
    private val e: Exception
) : () -> Unit {
    /**
     * Executes the failure callback, invoking both the verify email failure and Weldaria exception callbacks.
     */
    override fun invoke() {
        // Unlike the mobile callback, this reports GeneralFailure; e.message may be null, while
        // the wrapped exception still carries e.
        val exception = WeldariaException.fromThrowable(e)
        verifyEmailListener.onVerifyEmailFailure(
            VerifyEmailFailure.GeneralFailure(e.message)
        )
        verifyEmailListener.onWeldariaException(exception)
    }
}
