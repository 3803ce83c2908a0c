package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.GetInvoiceListener
import io.weldaria.terminalsdk.listeners.WeldariaExceptionCallback
import io.weldaria.terminalsdk.listeners.failures.GetInvoiceFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Deferred action: sends GeneralFailure with the message, then the same text as local
 * WeldariaException. The listener must also implement WeldariaExceptionCallback.
 */
internal class TerminalNotifyGetInvoiceFailure1(
    private val listener: GetInvoiceListener,
    private val message: String
) : () -> Unit {
    override fun invoke() {
            val weldariaException = WeldariaException.local(this.message)
            (listener as Any?).let { cb ->
                (cb as GetInvoiceListener).onGetInvoiceFailure(
                    GetInvoiceFailure.GeneralFailure(this.message)
                )
                (cb as WeldariaExceptionCallback).onWeldariaException(weldariaException)
            }
    }
}
