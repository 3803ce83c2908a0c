/*
 * Handles a PIN read error when invoked. It first pushes an Error state into the shared
 * UIStateManager transaction state, and then notifies the SendTransactionListener with a
 * TransactionFailure followed by a local WeldariaException. All three carry the message taken from
 * the PinJobState.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.library.PinJobState
import io.weldaria.softpos.reader_ui.UIStateManager
import io.weldaria.terminalsdk.listeners.WeldariaExceptionCallback
import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class PinReadErrorAction(
    private val state: PinJobState,
    private val sendTransactionListener: SendTransactionListener,
) : () -> Unit {
    override fun invoke() {
        // The UI state is emitted first, so it is set even if the listener cast below throws.
        UIStateManager.transactionState.tryEmit(
            UIStateManager.TransactionState.Error(
                Throwable((state as PinJobState.Pin.Error).value.message),
            ),
        )
        // The listener must also implement WeldariaExceptionCallback; the failure is reported
        // before the exception.
        val callback = sendTransactionListener as WeldariaExceptionCallback
        // state.value compiles here because the earlier cast smart-casts the stable private
        // property.
        val exception = WeldariaException.local("Pin Read Error: ${state.value.message}")
        sendTransactionListener.onSendTransactionFailure(
            SendTransactionFailure.TransactionFailure("Pin Read Error: ${state.value.message}"),
        )
        callback.onWeldariaException(exception)
    }
}
