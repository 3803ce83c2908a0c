package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.WeldariaExceptionCallback
import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class TerminalPurchaseWithTokenizationMessageAction(
    private val listener: WeldariaExceptionCallback,
    private val message: String,
) : () -> Unit {
    /**
     * Here the cast runs the other way: the listener must also be a SendTransactionListener. Both
     * callbacks share the message.
     */
    override fun invoke() {
        (listener as SendTransactionListener).onSendTransactionFailure(
            SendTransactionFailure.TransactionFailure(message),
        )
        listener.onWeldariaException(
            WeldariaException.local(message),
        )
    }
}
