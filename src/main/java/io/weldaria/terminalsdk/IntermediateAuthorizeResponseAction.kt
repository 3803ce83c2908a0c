package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.AuthorizeResponse
import io.weldaria.terminalsdk.listeners.AuthorizeListener

/**
 * Intermediate-response path: fires `AuthorizeListener.onAuthorizeCompleted` with the
 * given response.
 *
 * Used by `Terminal.handleIntermediateAuthorizeResponse`; symmetric with
 * [IntermediatePurchaseResponseAction].
 */
class IntermediateAuthorizeResponseAction(
    private val authorizeListener: AuthorizeListener,
    private val response: AuthorizeResponse
) : () -> Unit {
    override fun invoke() {
        // The intermediate response is treated as final completion; no failure callback or
        // exception is raised on this path.
        authorizeListener.onAuthorizeCompleted(response)
    }
}
