package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.GetInvoiceListListener
import io.weldaria.terminalsdk.listeners.failures.GetInvoiceListFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Deferred action: sends GeneralFailure with the message, then the same text as a local
 * WeldariaException.
 */
internal class TerminalNotifyGetInvoiceListFailure1(
    private val listener: GetInvoiceListListener,
    private val message: String
) : () -> Unit {
    override fun invoke() {
            val weldariaException = WeldariaException.local(this.message)
            listener.onGetInvoiceListFailure(
                GetInvoiceListFailure.GeneralFailure(this.message)
            )
            listener.onWeldariaException(weldariaException)
    }
}
