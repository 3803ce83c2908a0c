package io.weldaria.terminalsdk

import io.weldaria.softpos.reader_ui.UIStateManager

/**
 * UI: emits the `Pin` transaction state to observers.
 *
 * Used by `Terminal.handleInstallmentsPinFlow`.
 */
object InstallmentsPinEmitAction : () -> Unit {
    override fun invoke() {
        // Non-suspending emit whose result is ignored, so a rejected emit goes unreported.
        UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Pin)
    }
}
