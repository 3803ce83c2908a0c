package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.TransactionLifecycleEvent
import io.weldaria.terminalsdk.data.dto.RefundResponse
import io.weldaria.terminalsdk.listeners.failures.RefundTransactionFailure

/** Outcome of a refund (with or without tap). */
interface RefundTransactionListener : WeldariaExceptionCallback {
    fun onRefundTransactionCompleted(refundResponse: RefundResponse)
    fun onRefundTransactionFailure(refundTransactionFailure: RefundTransactionFailure)

    /** Intermediate events of the refund (contact EMV needed, request completed); optional. */
    fun onTransactionLifecycleEvent(event: TransactionLifecycleEvent) {}
}
