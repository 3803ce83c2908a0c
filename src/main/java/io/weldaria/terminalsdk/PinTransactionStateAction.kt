/*
 * A stateless singleton that, when invoked, switches the shared UIStateManager transaction state
 * to Pin.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.reader_ui.UIStateManager

internal object PinTransactionStateAction : () -> Unit {
    override fun invoke() {
        UIStateManager.transactionState.tryEmit(
            UIStateManager.TransactionState.Pin,
        )
    }
}
