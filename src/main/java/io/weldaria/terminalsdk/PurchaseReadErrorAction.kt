package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.utils.WeldariaException

internal class PurchaseReadErrorAction(
    private val listener: ReadCardListener,
    private val exception: Exception,
) : () -> Unit {
    override fun invoke() {
        // Converted once so onWeldariaException gets a WeldariaException, while onReaderError gets
        // the raw, possibly null, message.
        val weldariaException = WeldariaException.fromThrowable(exception)
        listener.onReaderError(exception.message)
        listener.onWeldariaException(weldariaException)
    }
}
