/*
 * Action for the tap path that reports a not-ready terminal three ways, in order: a reader error,
 * a general read-card failure, then an exception, all with the same text.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.listeners.failures.ReadCardFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class TerminalNotReadyWithTapAction(
    private val effectiveReadCardListener: ReadCardListener,
) : () -> Unit {
    override fun invoke() {
        val ex = WeldariaException.local("Terminal not ready")
        effectiveReadCardListener.onReaderError("Terminal not ready")
        effectiveReadCardListener.onReadCardFailure(ReadCardFailure.GeneralFailure("Terminal not ready"))
        effectiveReadCardListener.onWeldariaException(ex)
    }
}
