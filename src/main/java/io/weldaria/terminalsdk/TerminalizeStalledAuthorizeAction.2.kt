package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.AuthorizeListener
import io.weldaria.terminalsdk.listeners.failures.AuthorizeFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class TerminalTerminalizeStalledAuthorize1(
    private val authorizeListener: AuthorizeListener,
    private val terminal: Terminal,
) : () -> Unit {
    /**
     * The same stalled message feeds both the typed failure and a local WeldariaException; failure
     * is delivered first.
     */
    override fun invoke() {
        val exception = WeldariaException.local(terminal.stalledTransactionMessage)
        authorizeListener.onAuthorizeFailure(
            AuthorizeFailure.Failure(
                terminal.stalledTransactionMessage
            )
        )
        authorizeListener.onWeldariaException(exception)
    }
}
