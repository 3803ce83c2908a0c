package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.WeldariaExceptionCallback
import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class RoutingInstallmentsMessageFailure5(
        private val sendTransactionListener: SendTransactionListener,
        private val message: String
) : () -> Unit {
    /**
     * The message is reported as a TransactionFailure, then wrapped by WeldariaException.local. The
     * listener must implement WeldariaExceptionCallback, or nothing is delivered.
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
