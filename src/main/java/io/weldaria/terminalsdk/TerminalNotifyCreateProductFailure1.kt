package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.CreateProductListener
import io.weldaria.terminalsdk.listeners.failures.CreateProductFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Deferred action: sends GeneralFailure with the message, then the same text as a local
 * WeldariaException.
 */
internal class TerminalNotifyCreateProductFailure1(
    private val listener: CreateProductListener,
    private val message: String
) : () -> Unit {
    override fun invoke() {
            val weldariaException = WeldariaException.local(this.message)
            listener.onCreateProductFailure(
                CreateProductFailure.GeneralFailure(this.message)
            )
            listener.onWeldariaException(weldariaException)
    }
}
