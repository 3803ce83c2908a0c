package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.IntentResponseTurkey

/**
 * Default empty implementation for [IntentResponseTurkey].
 */
internal object IntentResponseTurkeyNoOp28 : (IntentResponseTurkey) -> Unit {
    /**
     * Behaves the same as IntentResponseTurkeyNoOp25; the response is ignored and not stored.
     */
    override fun invoke(it: IntentResponseTurkey) {
        // no action
    }
}
