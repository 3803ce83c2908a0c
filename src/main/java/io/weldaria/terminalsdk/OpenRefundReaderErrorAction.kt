/*
 * Turns a reader error raised in a refund PIN flow into two listener calls: a GeneralFailure, then
 * an exception built by WeldariaException.fromReaderError, with the UI state left unchanged.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.utils.WeldaRiaError
import io.weldaria.terminalsdk.listeners.OpenRefundListener
import io.weldaria.terminalsdk.listeners.failures.OpenRefundFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class OpenRefundReaderErrorAction(
    private val openRefundListener: OpenRefundListener,
    private val error: WeldaRiaError,
) : () -> Unit {
    override fun invoke() {
        // A null error message falls back to a fixed text.
        openRefundListener.onOpenRefundFailure(
            OpenRefundFailure.GeneralFailure(
                error.message ?: "Reader error during PIN flow",
            )
        )
        openRefundListener.onWeldariaException(WeldariaException.fromReaderError(error))
    }
}
