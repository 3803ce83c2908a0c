/*
 * Handles a PIN read error from the reader: the reader UI is switched to an error state, then the
 * transaction fails on the send-transaction listener with the PIN error text.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.library.PinJobState
import io.weldaria.softpos.reader_ui.UIStateManager
import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Pin Read Error - Show error and fail the transaction
 */
internal class RoutingInstallmentsPinReadError(
    private val state: PinJobState.Pin.Error,
    private val sendTransactionListener: SendTransactionListener,
) : Function0<Unit> {
    override fun invoke() {
        // The UI error wraps only the raw message; tryEmit does not suspend, and its result is
        // ignored.
        UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Error(Throwable(state.value.message)))
        val exception = WeldariaException.local("Pin Read Error: ${state.value.message}")
        // The failure is reported before the exception.
        sendTransactionListener.onSendTransactionFailure(
            SendTransactionFailure.TransactionFailure("Pin Read Error: ${state.value.message}")
        )
        sendTransactionListener.onWeldariaException(exception)
    }
}
