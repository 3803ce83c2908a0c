package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.WeldariaExceptionCallback
import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.utils.WeldariaException

internal class RoutingLookupTerminalNotReady(
    private val readCardListener: ReadCardListener
) : () -> Unit {

    /**
     * The listener must also implement WeldariaExceptionCallback; otherwise the cast throws
     * ClassCastException before either callback fires.
     */
    override fun invoke() {
        val e = WeldariaException.local("Terminal not ready")
        (readCardListener as WeldariaExceptionCallback).run {
            readCardListener.onReaderError("Terminal not ready")
            onWeldariaException(e)
        }
    }
}
