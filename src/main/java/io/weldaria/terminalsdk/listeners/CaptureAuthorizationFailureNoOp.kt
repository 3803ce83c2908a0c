package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.listeners.failures.CaptureAuthorizationFailure

/**
 * Default empty implementation for [CaptureAuthorizationFailure].
 */
internal object CaptureAuthorizationFailureNoOp : (CaptureAuthorizationFailure) -> Unit {
    /**
     * A capture authorization failure passed here is discarded without logging or rethrow.
     */
    override fun invoke(it: CaptureAuthorizationFailure) {
        // no action
    }
}
