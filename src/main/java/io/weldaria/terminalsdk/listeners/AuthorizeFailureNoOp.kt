package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.listeners.failures.AuthorizeFailure

/**
 * Default empty implementation for [AuthorizeFailure].
 */
internal object AuthorizeFailureNoOp : (AuthorizeFailure) -> Unit {
    /**
     * An authorize failure passed here is dropped, so no handler ever sees it.
     */
    override fun invoke(it: AuthorizeFailure) {
        // no action
    }
}
