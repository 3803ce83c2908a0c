package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.IncrementAuthorizationListener
import io.weldaria.terminalsdk.listeners.failures.IncrementAuthorizationFailure
import io.weldaria.terminalsdk.utils.INVALID_PAYMENT_AMOUNT_MESSAGE
import io.weldaria.terminalsdk.utils.WeldariaException

internal class IncrementAuthorizationInvalidAmount(
    private val incrementAuthorizationListener: IncrementAuthorizationListener,
) : Function0<Unit> {
    /** Local validation failure when the increment amount is out of range. */
    override fun invoke() {
        // This class checks nothing and only reports. The range text is fixed, and the same
        // message goes to both callbacks.
        val msg = INVALID_PAYMENT_AMOUNT_MESSAGE
        val exception = WeldariaException.local(msg)
        // The failure goes out before the exception.
        incrementAuthorizationListener.onIncrementAuthorizationFailure(IncrementAuthorizationFailure.Failure(msg))
        incrementAuthorizationListener.onWeldariaException(exception)
    }
}
