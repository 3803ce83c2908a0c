package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.DeleteProductListener
import io.weldaria.terminalsdk.listeners.failures.DeleteProductFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Deferred action: sends GeneralFailure with the message, then the same text as a local
 * WeldariaException.
 */
internal class TerminalNotifyDeleteProductFailure1(
    private val listener: DeleteProductListener,
    private val message: String
) : () -> Unit {
    override fun invoke() {
            val weldariaException = WeldariaException.local(this.message)
            listener.onDeleteProductFailure(
                DeleteProductFailure.GeneralFailure(this.message)
            )
            listener.onWeldariaException(weldariaException)
    }
}
