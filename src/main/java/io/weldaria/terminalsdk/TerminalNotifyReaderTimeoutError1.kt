package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.WeldariaExceptionCallback
import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Reports the message through onReaderError, then as a local WeldariaException; the callback must
 * also implement WeldariaExceptionCallback.
 */
internal class TerminalNotifyReaderTimeoutError1(
    private val callback: ReadCardListener,
    private val message: String
) : () -> Unit {
    override fun invoke() {
            val weldariaException = WeldariaException.local(this.message)
            (callback as Any?).let { cb ->
                (cb as ReadCardListener).onReaderError(this.message)
                (cb as WeldariaExceptionCallback).onWeldariaException(weldariaException)
            }
    }
}
