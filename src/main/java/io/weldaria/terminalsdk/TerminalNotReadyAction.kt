/*
 * Tells the ReadCardListener that the terminal is not ready. It sends one fixed text both as a
 * reader error and inside a locally built WeldariaException.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.utils.WeldariaException

internal class TerminalNotReadyAction(
    val readCardListener: ReadCardListener,
) : () -> Unit {
    override fun invoke() {
        // The reader error is sent before the exception callback.
        val exception = WeldariaException.local("Terminal not ready")
        readCardListener.onReaderError("Terminal not ready")
        readCardListener.onWeldariaException(exception)
    }
}
