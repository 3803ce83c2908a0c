/*
 * Reports a failed PIN read while sending a purchase. It emits an Error UI state with the PIN
 * error's message, then calls onSendTransactionFailure with a TransactionFailure and
 * onWeldariaException with a local exception, both prefixed "Pin Read Error: ".
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.library.PinJobState
import io.weldaria.softpos.reader_ui.UIStateManager
import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class PinFlowPinErrorAction(
    private val state: PinJobState,
    private val sendTransactionListener: SendTransactionListener,
) : () -> Unit {
    /**
     * state must be PinJobState.Pin.Error; otherwise the first cast throws and no listener is
     * called.
     */
    override fun invoke() {
        UIStateManager.transactionState.tryEmit(
            UIStateManager.TransactionState.Error(
                Throwable((state as PinJobState.Pin.Error).value.message)
            )
        )
        sendTransactionListener.onSendTransactionFailure(SendTransactionFailure.TransactionFailure("Pin Read Error: ${(state as PinJobState.Pin.Error).value.message}"))
        sendTransactionListener.onWeldariaException(WeldariaException.local("Pin Read Error: ${(state as PinJobState.Pin.Error).value.message}"))
    }
}
