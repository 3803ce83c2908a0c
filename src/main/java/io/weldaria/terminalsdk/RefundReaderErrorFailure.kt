/*
 * Builds a deferred reporter that passes the exception's message to onReaderError, then a
 * WeldariaException built from it.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.utils.WeldariaException

internal fun refundReaderErrorFailure(listener: ReadCardListener, e: Exception): () -> Unit = {
    val exception = WeldariaException.fromThrowable(e)
    listener.onReaderError(e.message)
    listener.onWeldariaException(exception)
}
