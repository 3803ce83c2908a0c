/*
 * Completion carries an IntentResponseTurkey, as a purchase void does, and failure reuses
 * RefundTransactionFailure from the refund listener.
 */
package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.IntentResponseTurkey
import io.weldaria.terminalsdk.listeners.failures.RefundTransactionFailure

/** Outcome of a refund void. */
interface RefundVoidListener : WeldariaExceptionCallback {
    fun onRefundVoidCompleted(refundVoidResponse: IntentResponseTurkey)
    fun onRefundVoidFailure(refundTransactionFailure: RefundTransactionFailure)
}
