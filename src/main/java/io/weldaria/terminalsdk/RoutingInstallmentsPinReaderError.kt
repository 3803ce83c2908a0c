package io.weldaria.terminalsdk

import io.weldaria.softpos.utils.WeldaRiaError
import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

// ========== Routing Installments Reader/SDK Exception Handlers ==========

/**
 * Reader error during the PIN flow: fail the transaction with the reader's message.
 */
internal class RoutingInstallmentsPinReaderError(
    private val sendTransactionListener: SendTransactionListener,
    private val error: WeldaRiaError,
) : Function0<Unit> {
    override fun invoke() {
        val exception = WeldariaException.fromReaderError(error)
        // Falls back to fixed text when the reader error has no message.
        sendTransactionListener.onSendTransactionFailure(
            SendTransactionFailure.TransactionFailure(error.message ?: "Reader error during PIN flow")
        )
        sendTransactionListener.onWeldariaException(exception)
    }
}
