package io.weldaria.terminalsdk

import io.weldaria.softpos.utils.WeldaRiaError
import io.weldaria.terminalsdk.listeners.AuthorizeListener
import io.weldaria.terminalsdk.listeners.failures.AuthorizeFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * General reader-reported PIN-flow error. Reports the error to the caller via both an
 * `AuthorizeFailure.Failure` and a generic `onWeldariaException(...)` error.
 *
 * Used by `Terminal.handleAuthorizePinFlow`.
 */
class AuthorizePinReaderErrorAction(
    private val authorizeListener: AuthorizeListener,
    private val error: WeldaRiaError
) : () -> Unit {
    override fun invoke() {
        // The exception is built before either callback fires, and both callbacks report the same
        // reader error.
        val weldariaException = WeldariaException.fromReaderError(error)
        // The failure carries the raw reader message, or a generic text when there is none.
        authorizeListener.onAuthorizeFailure(
            AuthorizeFailure.Failure(error.message ?: "Reader error during PIN flow")
        )
        // The exception goes out last, after the listener has already seen the failure.
        authorizeListener.onWeldariaException(weldariaException)
    }
}
