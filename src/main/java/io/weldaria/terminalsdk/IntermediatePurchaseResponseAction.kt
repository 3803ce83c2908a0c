package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.listeners.SendTransactionListener

/**
 * Intermediate-response path: fires `SendTransactionListener.onSendTransactionCompleted`
 * with the given response.
 *
 * Used by `Terminal.handleIntermediatePurchaseResponse`; symmetric with
 * [IntermediateAuthorizeResponseAction].
 */
class IntermediatePurchaseResponseAction(
    private val sendTransactionListener: SendTransactionListener,
    private val response: PurchaseResponse
) : () -> Unit {
    override fun invoke() {
        // The intermediate response is treated as final completion; no failure callback or
        // exception is raised on this path.
        sendTransactionListener.onSendTransactionCompleted(response)
    }
}
