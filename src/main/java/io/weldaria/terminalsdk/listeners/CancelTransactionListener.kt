package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.listeners.failures.CancelTransactionFailure

/**
 * Success delivers a PurchaseResponse rather than a dedicated cancel type, so the cancelled state
 * is read from that response.
 */
interface CancelTransactionListener : WeldariaExceptionCallback {
    /**
     * Called when the transaction is successfully cancelled.
     * @param canceledState [PurchaseResponse] containing the canceled state.
     */
    fun onCancelTransactionSuccess(canceledState: PurchaseResponse)

    /**
     * Called when the transaction cancellation fails.
     * @param cancelTransactionFailure [CancelTransactionFailure] indicating the reason for the failure.
     */
    fun onCancelTransactionFailure(cancelTransactionFailure: CancelTransactionFailure)
}
