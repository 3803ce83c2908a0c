package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.VerifyEmailListener
import io.weldaria.terminalsdk.listeners.failures.VerifyEmailFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Callback for handling cases where there is no network connection during email verification.
 *
 * This callback is executed when the device attempts to verify an email address but no network
 * connection is available. It provides appropriate error handling by calling both the
 * specific email verification failure callback and the general Weldaria exception callback.
 *
 * @property verifyEmailListener The listener that will be notified of verification failure.
 */
internal class VerifyEmailNoNetworkCallback(
    private val verifyEmailListener: VerifyEmailListener,
) : () -> Unit {

    /**
     * Executes the no network callback by notifying both the email verification
     * failure listener and the general Weldaria exception handler.
     */
    override fun invoke() {
        // One description feeds both the failure and the local exception, so both callbacks always
        // report the same text.
        val description =  "No network connection available"
        // No throwable exists here, so the exception is built from the description alone instead
        // of through fromThrowable.
        val exception = WeldariaException.local(description)
        // Notify the email verification failure listener
        verifyEmailListener.onVerifyEmailFailure(
            VerifyEmailFailure.GeneralFailure(description)
        )

        // Also notify the general Weldaria exception handler
        verifyEmailListener.onWeldariaException(exception)
    }
}
