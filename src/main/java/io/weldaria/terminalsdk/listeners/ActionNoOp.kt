package io.weldaria.terminalsdk.listeners

/**
 * Default empty implementation for a callback without arguments.
 */
internal object ActionNoOp : () -> Unit {
    /**
     * Takes no arguments and keeps no state, so repeated calls are harmless.
     */
    override fun invoke() {
        // no action
    }
}
