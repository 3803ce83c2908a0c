package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.GetInvoiceListListener
import io.weldaria.terminalsdk.listeners.WeldariaExceptionCallback
import io.weldaria.terminalsdk.listeners.failures.GetInvoiceListFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Deferred action: sends GeneralFailure with the message, then the same text as a local
 * WeldariaException. The listener must also implement WeldariaExceptionCallback.
 */
internal class TerminalNotifyGetInvoiceListFailure1(
    private val listener: GetInvoiceListListener,
    private val message: String
) : () -> Unit {
    override fun invoke() {
            val weldariaException = WeldariaException.local(this.message)
            (listener as Any?).let { cb ->
                (cb as GetInvoiceListListener).onGetInvoiceListFailure(
                    GetInvoiceListFailure.GeneralFailure(this.message)
                )
                (cb as WeldariaExceptionCallback).onWeldariaException(weldariaException)
            }
    }
}
