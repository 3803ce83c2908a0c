/*
 * Provides one shared callback object that takes a tap capture failure and discards it.
 */
package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.listeners.failures.CaptureAuthorizationWithTapFailure

/**
 * Default empty implementation for [CaptureAuthorizationWithTapFailure].
 */
internal object CaptureAuthorizationWithTapFailureNoOp : (CaptureAuthorizationWithTapFailure) -> Unit {
    /**
     * Nothing is logged, rethrown or reported here.
     */
    override fun invoke(it: CaptureAuthorizationWithTapFailure) {
        // no action
    }
}
