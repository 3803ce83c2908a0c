package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.AuthorizeListener
import io.weldaria.terminalsdk.listeners.failures.AuthorizeFailure
import io.weldaria.terminalsdk.utils.INVALID_PAYMENT_AMOUNT_MESSAGE
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Invoked by [Terminal]'s authorize path when the caller-supplied amount is out of
 * range. Notifies the listener with a dedicated failure and fires weldariaException.
 */
internal class AuthorizeInvalidAmountAction(private val authorizeListener: AuthorizeListener) : () -> Unit {
    override fun invoke() {
        // Accepted range is 1 to 999999999999 minor units, e.g. 12.50 in a two-decimal currency is
        // 1250.
        val ex = WeldariaException.local(INVALID_PAYMENT_AMOUNT_MESSAGE)
        // The specific failure is delivered before the generic exception callback.
        authorizeListener.onAuthorizeFailure(
            AuthorizeFailure.Failure(INVALID_PAYMENT_AMOUNT_MESSAGE)
        )
        authorizeListener.onWeldariaException(ex)
    }
}
