package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.utils.WeldariaException

internal class OpenRefundCardReadExceptionAction(
    private val readCardListener: ReadCardListener,
    private val exception: Exception
) : () -> Unit {
    /**
     * onReaderError gets the exception's message, which may be null; the WeldariaException is built
     * from the exception itself.
     */
    override fun invoke() {
            val weldariaException = WeldariaException.fromThrowable(exception)
            readCardListener.onReaderError(exception.message)
            readCardListener.onWeldariaException(weldariaException)
    }
}
