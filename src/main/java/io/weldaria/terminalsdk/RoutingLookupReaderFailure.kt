package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.utils.WeldariaException

internal class RoutingLookupReaderFailure(
    private val readCardListener: ReadCardListener,
    private val e: Exception
) : () -> Unit {

    override fun invoke() {
        val weldariaException = WeldariaException.fromThrowable(e)
        readCardListener.run {
            // onReaderError gets the raw exception's message, which may be null;
            // onWeldariaException gets the wrapped form.
            readCardListener.onReaderError(e.message)
            onWeldariaException(weldariaException)
        }
    }
}
