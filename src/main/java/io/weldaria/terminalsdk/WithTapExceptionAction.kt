/*
 * Action that relays a caught exception to a read-card listener as a reader error, a general read
 * failure and a wrapped exception, in that order.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.listeners.failures.ReadCardFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class WithTapExceptionAction(
    private val effectiveReadCardListener: ReadCardListener,
    private val exception: Exception,
) : () -> Unit {
    override fun invoke() {
        val ex = WeldariaException.fromThrowable(exception)
        // The message may be null and is passed on unchanged.
        effectiveReadCardListener.onReaderError(exception.message)
        effectiveReadCardListener.onReadCardFailure(ReadCardFailure.GeneralFailure(exception.message))
        effectiveReadCardListener.onWeldariaException(ex)
    }
}
