package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.OpenRefundListener
import io.weldaria.terminalsdk.listeners.failures.OpenRefundFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class OpenRefundPinFailureHandler(private val openRefundListener: OpenRefundListener) : (String) -> Unit {
    override fun invoke(message: String) = openRefundListener.run {
        // The same text goes to onOpenRefundFailure first, then to onWeldariaException, and both
        // always fire.
        WeldariaException.local(message).also {
            onOpenRefundFailure(OpenRefundFailure.GeneralFailure(message))
            onWeldariaException(it)
        }
        Unit
    }
}
