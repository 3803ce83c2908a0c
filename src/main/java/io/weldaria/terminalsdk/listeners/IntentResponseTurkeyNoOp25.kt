package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.IntentResponseTurkey

/**
 * Default empty implementation for [IntentResponseTurkey].
 */
internal object IntentResponseTurkeyNoOp25 : (IntentResponseTurkey) -> Unit {
    /**
     * Behaves the same as IntentResponseTurkeyNoOp28; the response is ignored and not stored.
     */
    override fun invoke(it: IntentResponseTurkey) {
        // no action
    }
}
