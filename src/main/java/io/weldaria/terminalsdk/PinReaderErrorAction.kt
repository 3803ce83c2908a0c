package io.weldaria.terminalsdk

import io.weldaria.softpos.utils.WeldaRiaError
import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Turns a WeldaRiaError raised by the reader during the PIN flow into a TransactionFailure and a
 * WeldariaException. Both are reported to the SendTransactionListener in that order.
 */
internal class PinReaderErrorAction(
    private val sendTransactionListener: SendTransactionListener,
    private val error: WeldaRiaError,
) : () -> Unit {
    override fun invoke() {
        // The exception is built from the whole error rather than from its message text.
        val exception = WeldariaException.fromReaderError(error)
        sendTransactionListener.onSendTransactionFailure(
            SendTransactionFailure.TransactionFailure(
                error.message ?: "Reader error during PIN flow",
            ),
        )
        sendTransactionListener.onWeldariaException(exception)
    }
}
