/*
 * Deferred action that hands one message to a ReadCardListener through two callbacks, in a fixed
 * order.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Reports the message through onReaderError, then as a local WeldariaException.
 */
internal class TerminalNotifyReaderTimeoutError1(
    private val callback: ReadCardListener,
    private val message: String
) : () -> Unit {
    override fun invoke() {
            // Built before either callback runs, so both callbacks carry the same text.
            val weldariaException = WeldariaException.local(this.message)
            callback.onReaderError(this.message)
            callback.onWeldariaException(weldariaException)
    }
}
