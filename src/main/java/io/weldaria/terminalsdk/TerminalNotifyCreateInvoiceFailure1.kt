package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.CreateInvoiceListener
import io.weldaria.terminalsdk.listeners.failures.CreateInvoiceFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Deferred action: sends GeneralFailure with the message, then the same text as a local
 * WeldariaException.
 */
internal class TerminalNotifyCreateInvoiceFailure1(
    private val listener: CreateInvoiceListener,
    private val message: String
) : () -> Unit {
    override fun invoke() {
            val weldariaException = WeldariaException.local(this.message)
            listener.onCreateInvoiceFailure(
                CreateInvoiceFailure.GeneralFailure(this.message)
            )
            listener.onWeldariaException(weldariaException)
    }
}
