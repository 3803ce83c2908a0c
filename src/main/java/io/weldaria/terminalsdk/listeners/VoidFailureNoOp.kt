package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.listeners.failures.VoidFailure

/**
 * Default empty implementation for [VoidFailure].
 */
internal object VoidFailureNoOp : (VoidFailure) -> Unit {
    /**
     * A void failure passed here is discarded, so no error is reported anywhere.
     */
    override fun invoke(it: VoidFailure) {
        // no action
    }
}
