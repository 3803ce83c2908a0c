/*
 * Tells a SendTransactionListener that a request duplicates a running intent, first as a typed
 * DuplicateInFlightIntent failure and then as an exception, both carrying the session's intentId.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.DuplicateInFlightIntentException

internal class RoutingExecuteDuplicateFailure(
        private val sendTransactionListener: SendTransactionListener,
        private val session: RoutingSession
) : () -> Unit {
    override fun invoke() {
        // Built before either callback, so if construction throws, neither callback is sent.
        val exception = DuplicateInFlightIntentException(session.intentId)
        sendTransactionListener.onSendTransactionFailure(
                SendTransactionFailure.DuplicateInFlightIntent(
                        "Duplicate request for an in-flight transaction",
                        session.intentId
                )
        )
        sendTransactionListener.onWeldariaException(exception)
    }
}
