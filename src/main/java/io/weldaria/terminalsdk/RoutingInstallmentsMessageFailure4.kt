package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.WeldariaExceptionCallback
import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class RoutingInstallmentsMessageFailure4(
        private val sendTransactionListener: SendTransactionListener,
        private val message: String
) : () -> Unit {
    /**
     * The same text goes to onSendTransactionFailure and then onWeldariaException. The cast to
     * WeldariaExceptionCallback runs first and throws for listeners without it.
     */
    override fun invoke() {
        val callback = sendTransactionListener as WeldariaExceptionCallback
        val exception = WeldariaException.local(message)
        sendTransactionListener.onSendTransactionFailure(
                SendTransactionFailure.TransactionFailure(message)
        )
        callback.onWeldariaException(exception)
    }
}
