/*
 * Builds a deferred reporter that sends "Terminal not ready" to onReaderError, then the same text
 * as a local WeldariaException.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.utils.WeldariaException

internal fun refundTerminalNotReadyFailure(listener: ReadCardListener): () -> Unit = {
    val exception = WeldariaException.local("Terminal not ready")
    listener.onReaderError("Terminal not ready")
    listener.onWeldariaException(exception)
}
