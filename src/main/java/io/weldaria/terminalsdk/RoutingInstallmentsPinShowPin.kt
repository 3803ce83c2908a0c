package io.weldaria.terminalsdk

import io.weldaria.softpos.reader_ui.UIStateManager

/**
 * Pin state - PIN pad is showing
 */
internal object RoutingInstallmentsPinShowPin : Function0<Unit> {
    override fun invoke() {
        // tryEmit does not suspend, so the PIN screen state is set from a plain invoke().
        UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Pin)
    }
}
