/*
 * Builds a deferred not-ready reporter for refund voids. Running it calls onReaderError, then
 * onWeldariaException, both with "Terminal not ready".
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.utils.WeldariaException

internal fun refundVoidTerminalNotReadyFailure(listener: ReadCardListener): () -> Unit = {
    val exception = WeldariaException.local("Terminal not ready")
    listener.onReaderError("Terminal not ready")
    listener.onWeldariaException(exception)
}
