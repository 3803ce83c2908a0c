/*
 * Reports a failed PIN read. It pushes an error state to the reader UI, then tells the listener
 * twice with the same message: once as an authorize failure and once as a local exception.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.library.PinJobState
import io.weldaria.softpos.reader_ui.UIStateManager
import io.weldaria.terminalsdk.listeners.AuthorizeListener
import io.weldaria.terminalsdk.listeners.failures.AuthorizeFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class PinReadErrorAction(
    private val state: PinJobState,
    private val authorizeListener: AuthorizeListener,
) : () -> Unit {
    override fun invoke() {
        // The cast throws for any other PinJobState, so this action may only be built with a
        // Pin.Error.
        val pinError = (state as PinJobState.Pin.Error).value.message
        UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Error(Throwable(pinError)))
        val exception = WeldariaException.local("Pin Read Error: $pinError")
        authorizeListener.onAuthorizeFailure(AuthorizeFailure.Failure("Pin Read Error: $pinError"))
        authorizeListener.onWeldariaException(exception)
    }
}
