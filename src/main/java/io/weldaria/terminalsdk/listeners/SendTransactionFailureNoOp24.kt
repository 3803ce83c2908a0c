package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure

/**
 * Default empty implementation for [SendTransactionFailure].
 */
internal object SendTransactionFailureNoOp24 : (SendTransactionFailure) -> Unit {
    /**
     * Behaves the same as SendTransactionFailureNoOp12; the failure is discarded without a trace.
     */
    override fun invoke(it: SendTransactionFailure) {
        // no action
    }
}
