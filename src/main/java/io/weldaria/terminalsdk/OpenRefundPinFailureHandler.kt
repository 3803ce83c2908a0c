package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.OpenRefundListener
import io.weldaria.terminalsdk.listeners.failures.OpenRefundFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class OpenRefundPinFailureHandler(private val confirmationAwareListener: OpenRefundListener) : (String) -> Unit {
    override fun invoke(weldaRiaError: String) = confirmationAwareListener.run {
        // The same text goes to onOpenRefundFailure first, then to onWeldariaException, and both
        // always fire.
        WeldariaException.local(weldaRiaError).also {
            onOpenRefundFailure(OpenRefundFailure.GeneralFailure(weldaRiaError))
            onWeldariaException(it)
        }
        Unit
    }
}
