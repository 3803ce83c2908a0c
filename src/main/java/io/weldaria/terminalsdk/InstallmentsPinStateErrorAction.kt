package io.weldaria.terminalsdk

import io.weldaria.softpos.library.PinJobState
import io.weldaria.softpos.reader_ui.UIStateManager
import io.weldaria.terminalsdk.listeners.InstallmentsListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Handles a PIN read error: emits an error transaction state to the UI and reports the
 * failure to the installments listener, both as a `TransactionFailure` and as a local
 * `WeldariaException`.
 *
 * Used by `Terminal.handleInstallmentsPinFlow`.
 */
class InstallmentsPinStateErrorAction(
    private val state: PinJobState,
    private val installmentsListener: InstallmentsListener
) : () -> Unit {
    override fun invoke() {
        // The cast throws unless state is PinJobState.Pin.Error; after it, state is smart-cast, so
        // the later state.value reads need no cast.
        UIStateManager.transactionState.tryEmit(
            UIStateManager.TransactionState.Error(Throwable((state as PinJobState.Pin.Error).value.message))
        )
        // tryEmit never suspends, so the listener callbacks still fire even if the UI state was
        // not emitted.
        installmentsListener.onInstallmentsFailure(
            SendTransactionFailure.TransactionFailure("Pin Read Error: ${state.value.message}")
        )
        installmentsListener.onWeldariaException(
            WeldariaException.local("Pin Read Error: ${state.value.message}")
        )
    }
}
