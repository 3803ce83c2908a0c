package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.WeldariaExceptionCallback
import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class RoutingInstallmentsMessageFailure1(
        private val sendTransactionListener: SendTransactionListener,
        private val message: String
) : () -> Unit {
    /**
     * The same message is reported twice, first as a TransactionFailure and then as a local
     * WeldariaException. A listener without WeldariaExceptionCallback makes the cast throw first.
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
