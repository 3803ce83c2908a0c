/*
 * Reports a failed PIN read during an open refund. It publishes an Error transaction state that
 * carries the PIN error's message. It then sends the listener a GeneralFailure and a local
 * WeldariaException, both prefixed "Pin Read Error: ".
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.library.PinJobState
import io.weldaria.softpos.reader_ui.UIStateManager
import io.weldaria.terminalsdk.listeners.OpenRefundListener
import io.weldaria.terminalsdk.listeners.failures.OpenRefundFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class OpenRefundPinErrorAction(
    private val state: PinJobState,
    private val openRefundListener: OpenRefundListener,
) : () -> Unit {
    /**
     * state must be PinJobState.Pin.Error; any other state makes the first cast throw before
     * anything is emitted or reported.
     */
    override fun invoke() {
        UIStateManager.transactionState.tryEmit(
            UIStateManager.TransactionState.Error(
                Throwable((state as PinJobState.Pin.Error).value.message)
            )
        )
        openRefundListener.onOpenRefundFailure(OpenRefundFailure.GeneralFailure("Pin Read Error: ${(state as PinJobState.Pin.Error).value.message}"))
        openRefundListener.onWeldariaException(WeldariaException.local("Pin Read Error: ${(state as PinJobState.Pin.Error).value.message}"))
    }
}
