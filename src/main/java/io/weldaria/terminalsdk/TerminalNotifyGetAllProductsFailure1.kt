package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.GetAllProductsListener
import io.weldaria.terminalsdk.listeners.failures.GetAllProductsFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Deferred action: sends GeneralFailure with the message, then the same text as a local
 * WeldariaException.
 */
internal class TerminalNotifyGetAllProductsFailure1(
    private val listener: GetAllProductsListener,
    private val message: String
) : () -> Unit {
    override fun invoke() {
            val weldariaException = WeldariaException.local(this.message)
            listener.onGetAllProductsFailure(
                GetAllProductsFailure.GeneralFailure(this.message)
            )
            listener.onWeldariaException(weldariaException)
    }
}
