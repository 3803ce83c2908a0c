/*
 * Starts a reversal. It wraps the caller's listener so that each forwarded response also triggers
 * confirmation, then runs the reverse-intent use case with the stored or default location.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReverseTransactionListener
import io.weldaria.terminalsdk.listeners.forwardingListener

internal suspend fun Terminal.reverseTransactionCall(
    reverseTransactionListener: ReverseTransactionListener,
    intentId: String
) {
    val confirmationAwareListener = reverseTransactionListener
        .forwardingListener {
            // A new ReverseConfirmationAwareListener is built each time this lambda runs, and
            // `this` is the receiving Terminal.
            ReverseConfirmationAwareListener(this)(it)
        }
    provideReverseIntentUseCase().invoke(
        intentId,
        terminalSharedPreferences.getLocationOrDefault(),
        confirmationAwareListener
    )
}
