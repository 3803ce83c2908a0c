package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class RoutingInstallmentsMessageFailure1(
        private val sendTransactionListener: SendTransactionListener,
        private val message: String
) : () -> Unit {
    /**
     * The same message is reported twice, first as a TransactionFailure and then as a local
     * WeldariaException.
     */
    override fun invoke() {
        val exception = WeldariaException.local(message)
        sendTransactionListener.onSendTransactionFailure(
                SendTransactionFailure.TransactionFailure(message)
        )
        sendTransactionListener.onWeldariaException(exception)
    }
}
