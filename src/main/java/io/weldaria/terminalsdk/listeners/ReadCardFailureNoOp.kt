package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.listeners.failures.ReadCardFailure

/**
 * Default empty implementation for [ReadCardFailure].
 */
internal object ReadCardFailureNoOp : (ReadCardFailure) -> Unit {
    /**
     * The failure is dropped, so nothing reports a card-read error through this callback.
     */
    override fun invoke(it: ReadCardFailure) {
        // no action
    }
}
