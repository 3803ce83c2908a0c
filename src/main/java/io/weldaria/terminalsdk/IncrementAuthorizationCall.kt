/*
 * Runs an increment authorization: the caller's listener is wrapped so a completed increment also
 * confirms its last transaction, then the use case runs with the stored location.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.IncrementAuthorizationListener
import io.weldaria.terminalsdk.listeners.forwardingListener

/**
 * Runs the increment authorization use case with a listener that confirms the resulting transaction.
 */
internal suspend fun Terminal.incrementAuthorizationCall(
    incrementAuthorizationListener: IncrementAuthorizationListener,
    amount: Long,
    authorizationUuid: String,
    uuid: String
) {
    // Completion goes to an IncrementConfirmationListener bound to this terminal.
    val listener = incrementAuthorizationListener.forwardingListener(
        onCompleted = IncrementConfirmationListener(this)
    )
    provideIncrementAuthorizationUseCase().invoke(
        amount = amount,
        authorizationUuid = authorizationUuid,
        incrementUUID = uuid,
        location = terminalSharedPreferences.locationOrDefault,
        incrementAuthorizationListener = listener
    )
}
