/*
 * Reports to a ReadCardListener that the terminal is not ready, in order through onReaderError, a
 * GeneralFailure and a local WeldariaException, each with the fixed text "Terminal not ready".
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.listeners.failures.ReadCardFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class VoidWithTapNotReadyAction(private val effectiveReadCardListener: ReadCardListener) : () -> kotlin.Unit {
    override fun invoke() {
        effectiveReadCardListener.let {
            // The text is a literal repeated three times, so changing it means editing all three
            // calls.
            it.onReaderError("Terminal not ready");
            it.onReadCardFailure(ReadCardFailure.GeneralFailure("Terminal not ready"));
            it.onWeldariaException(WeldariaException.local("Terminal not ready"))
        }
    }
}
