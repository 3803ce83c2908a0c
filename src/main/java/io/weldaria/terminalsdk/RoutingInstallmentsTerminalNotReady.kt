package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.WeldariaExceptionCallback
import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class RoutingInstallmentsTerminalNotReady(
        private val sendTransactionListener: SendTransactionListener
) : () -> Unit {
    /**
     * The fixed text "Terminal not ready" goes to both callbacks, with the failure first. A
     * listener lacking WeldariaExceptionCallback makes the cast throw beforehand.
     */
    override fun invoke() {
        val callback = sendTransactionListener as WeldariaExceptionCallback
        val exception = WeldariaException.local("Terminal not ready")
        sendTransactionListener.onSendTransactionFailure(
                SendTransactionFailure.TransactionFailure("Terminal not ready")
        )
        callback.onWeldariaException(exception)
    }
}
