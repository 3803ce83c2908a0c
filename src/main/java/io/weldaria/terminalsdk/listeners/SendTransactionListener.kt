/*
 * Completion carries the PurchaseResponse and failure a typed SendTransactionFailure;
 * SendPurchaseWithTipListener extends this interface without adding a method.
 */
package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure

/** Outcome of a purchase (card, token or routing). */
interface SendTransactionListener : WeldariaExceptionCallback {
    fun onSendTransactionCompleted(transactionResponse: PurchaseResponse)
    fun onSendTransactionFailure(sendTransactionFailure: SendTransactionFailure)
}
