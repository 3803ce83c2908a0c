package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.listeners.failures.RefundTransactionFailure

/**
 * Default empty implementation for [RefundTransactionFailure].
 */
internal object RefundTransactionFailureNoOp21 : (RefundTransactionFailure) -> Unit {
    /**
     * Behaves the same as RefundTransactionFailureNoOp27; the failure goes nowhere from here.
     */
    override fun invoke(it: RefundTransactionFailure) {
        // no action
    }
}
