package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.OpenRefundListener
import io.weldaria.terminalsdk.listeners.failures.OpenRefundFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Forwards a String error to the listener as an `OpenRefundFailure.GeneralFailure`, plus
 * converts it to a local WeldariaException and fires `onWeldariaException`.
 *
 * Used by `Terminal.handleOpenRefundPinFlow`.
 */
class OpenRefundFailureAction(
    private val openRefundListener: OpenRefundListener
) : (String) -> Unit {
    /**
     * The same message goes to both callbacks, failure first and then the exception; an empty
     * string is passed through unchanged.
     */
    override fun invoke(it: String) {
        openRefundListener.onOpenRefundFailure(OpenRefundFailure.GeneralFailure(it))
        val weldariaException = WeldariaException.local(it)
        openRefundListener.onWeldariaException(weldariaException)
    }
}
