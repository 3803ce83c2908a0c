/*
 * Maps a reader error from the purchase PIN flow to a TransactionFailure and a reader-derived
 * WeldariaException on the send listener, leaving the UI state as it is.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.utils.WeldaRiaError
import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class PinFlowReaderErrorAction(
    private val sendTransactionListener: SendTransactionListener,
    private val error: WeldaRiaError,
) : () -> Unit {
    override fun invoke() {
        // The failure goes first, and a null message becomes a fixed fallback text.
        sendTransactionListener.onSendTransactionFailure(
            SendTransactionFailure.TransactionFailure(
                error.message ?: "Reader error during PIN flow",
            )
        )
        sendTransactionListener.onWeldariaException(WeldariaException.fromReaderError(error))
    }
}
