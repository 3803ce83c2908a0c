package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure

/**
 * Default empty implementation for [SendTransactionFailure].
 */
internal object SendTransactionFailureNoOp12 : (SendTransactionFailure) -> Unit {
    /**
     * A send failure passed here is discarded, so no error reaches any handler.
     */
    override fun invoke(it: SendTransactionFailure) {
        // no action
    }
}
