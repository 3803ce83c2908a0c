package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.TransactionResponseUSA
import io.weldaria.terminalsdk.listeners.failures.AuthorizeFailure

/**
 * Extension reuses AuthorizeFailure from AuthorizeListener, but success delivers
 * TransactionResponseUSA rather than AuthorizeResponse.
 */
interface ExtendAuthorizeListener : WeldariaExceptionCallback {
    /**
     * Called when the authorization extension completes.
     * @param authorizeReceipt Pre-auth receipt with transaction and terminal details
     */
    fun onExtendAuthorizeCompleted(authorizeReceipt: TransactionResponseUSA)

    /**
     * Called when the authorization extension fails.
     * @param authorizeFailure Failure reason
     */
    fun onExtendAuthorizeFailure(authorizeFailure: AuthorizeFailure)
}
