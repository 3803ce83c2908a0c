package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.WeldariaExceptionCallback
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Action that, when invoked, passes its listener and message to the supplied handler, then sends
 * the listener an exception built from that message.
 */
internal class UnsupportedOperationAction(
    private val listener: WeldariaExceptionCallback,
    private val message: String,
    private val onUnsupported: (WeldariaExceptionCallback, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val ex = WeldariaException.local(message)
        onUnsupported(listener, message)
        listener.onWeldariaException(ex)
    }
}
