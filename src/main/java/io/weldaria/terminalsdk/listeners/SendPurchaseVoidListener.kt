/*
 * Completion carries an IntentResponseTurkey, and failure reuses SendTransactionFailure, the
 * failure type of a purchase, rather than a void-specific one.
 */
package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.IntentResponseTurkey
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure

/** Outcome of a purchase void. */
interface SendPurchaseVoidListener : WeldariaExceptionCallback {
    fun onSendPurchaseVoidCompleted(purchaseVoidResponse: IntentResponseTurkey)
    fun onSendPurchaseVoidFailure(sendPurchaseVoidFailure: SendTransactionFailure)
}
