package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.GetAllProductsListener
import io.weldaria.terminalsdk.listeners.WeldariaExceptionCallback
import io.weldaria.terminalsdk.listeners.failures.GetAllProductsFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Deferred action: sends GeneralFailure with the message, then the same text as a local
 * WeldariaException. The listener must also implement WeldariaExceptionCallback.
 */
internal class TerminalNotifyGetAllProductsFailure1(
    private val listener: GetAllProductsListener,
    private val message: String
) : () -> Unit {
    override fun invoke() {
            val weldariaException = WeldariaException.local(this.message)
            (listener as Any?).let { cb ->
                (cb as GetAllProductsListener).onGetAllProductsFailure(
                    GetAllProductsFailure.GeneralFailure(this.message)
                )
                (cb as WeldariaExceptionCallback).onWeldariaException(weldariaException)
            }
    }
}
