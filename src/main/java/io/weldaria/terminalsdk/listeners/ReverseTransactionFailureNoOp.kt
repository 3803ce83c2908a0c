package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.listeners.failures.ReverseTransactionFailure

/**
 * Default empty implementation for [ReverseTransactionFailure].
 */
internal object ReverseTransactionFailureNoOp : (ReverseTransactionFailure) -> Unit {
    /**
     * A reverse transaction failure passed here is dropped without logging or rethrow.
     */
    override fun invoke(it: ReverseTransactionFailure) {
        // no action
    }
}
