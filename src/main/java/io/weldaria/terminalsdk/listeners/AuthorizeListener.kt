package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.AuthorizeResponse
import io.weldaria.terminalsdk.listeners.failures.AuthorizeFailure

/**
 * Implementers must handle the members inherited from WeldariaExceptionCallback as well as the two
 * callbacks below.
 */
interface AuthorizeListener : WeldariaExceptionCallback {
    /**
     * Called when authorization completes.
     * @param response Pre-auth receipt with transaction and terminal details
     */
    fun onAuthorizeCompleted(response: AuthorizeResponse)

    /**
     * Called when authorization fails.
     * @param authorizeFailure Failure reason
     */
    fun onAuthorizeFailure(authorizeFailure: AuthorizeFailure)
}
