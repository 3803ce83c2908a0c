package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.WeldariaExceptionCallback
import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.utils.WeldariaException

internal class TerminalNotReadyAction(
    val readCardListener: ReadCardListener,
) : () -> Unit {
    override fun invoke() {
        // The listener must also implement WeldariaExceptionCallback; the reader error is sent
        // before the exception callback.
        val callback = readCardListener as WeldariaExceptionCallback
        val exception = WeldariaException.local("Terminal not ready")
        readCardListener.onReaderError("Terminal not ready")
        callback.onWeldariaException(exception)
    }
}
