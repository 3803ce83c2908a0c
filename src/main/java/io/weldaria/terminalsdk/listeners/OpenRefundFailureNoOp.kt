package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.listeners.failures.OpenRefundFailure

/**
 * Default empty implementation for [OpenRefundFailure].
 */
internal object OpenRefundFailureNoOp : (OpenRefundFailure) -> Unit {
    /**
     * An open-refund failure passed here is discarded without any logging or rethrow.
     */
    override fun invoke(it: OpenRefundFailure) {
        // no action
    }
}
