package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.listeners.failures.RefundTransactionFailure

/**
 * Default empty implementation for [RefundTransactionFailure].
 */
internal object RefundTransactionFailureNoOp27 : (RefundTransactionFailure) -> Unit {
    /**
     * Behaves the same as RefundTransactionFailureNoOp21; the failure is dropped right here.
     */
    override fun invoke(it: RefundTransactionFailure) {
        // no action
    }
}
