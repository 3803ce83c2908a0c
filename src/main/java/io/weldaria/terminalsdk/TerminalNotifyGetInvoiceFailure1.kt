package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.GetInvoiceListener
import io.weldaria.terminalsdk.listeners.failures.GetInvoiceFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Deferred action: sends GeneralFailure with the message, then the same text as local
 * WeldariaException.
 */
internal class TerminalNotifyGetInvoiceFailure1(
    private val listener: GetInvoiceListener,
    private val message: String
) : () -> Unit {
    override fun invoke() {
            val weldariaException = WeldariaException.local(this.message)
            listener.onGetInvoiceFailure(
                GetInvoiceFailure.GeneralFailure(this.message)
            )
            listener.onWeldariaException(weldariaException)
    }
}
