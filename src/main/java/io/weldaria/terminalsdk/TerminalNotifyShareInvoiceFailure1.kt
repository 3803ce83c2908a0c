package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ShareInvoiceListener
import io.weldaria.terminalsdk.listeners.failures.ShareInvoiceFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Deferred action: sends GeneralFailure with the message, then the same text as a local
 * WeldariaException.
 */
internal class TerminalNotifyShareInvoiceFailure1(
    private val listener: ShareInvoiceListener,
    private val message: String
) : () -> Unit {
    override fun invoke() {
            val weldariaException = WeldariaException.local(this.message)
            listener.onShareInvoiceFailure(
                ShareInvoiceFailure.GeneralFailure(this.message)
            )
            listener.onWeldariaException(weldariaException)
    }
}
