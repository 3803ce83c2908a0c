/*
 * Forwards a card-read exception to a ReadCardListener through three callbacks in order.
 * onReaderError and a GeneralFailure get the exception's message, then onWeldariaException gets a
 * value built by WeldariaException.fromThrowable.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.listeners.failures.ReadCardFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class VoidWithTapCardReadExceptionAction(private val effectiveReadCardListener: ReadCardListener, private val exception: kotlin.Exception) : () -> kotlin.Unit {
    override fun invoke() {
        effectiveReadCardListener.let {
            // exception.message is nullable, so both message-based callbacks can receive null.
            it.onReaderError(exception.message);
            it.onReadCardFailure(ReadCardFailure.GeneralFailure(exception.message));
            it.onWeldariaException(WeldariaException.fromThrowable(exception))
        }
    }
}
