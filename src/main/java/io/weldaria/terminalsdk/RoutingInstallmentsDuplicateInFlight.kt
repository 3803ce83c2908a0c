package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.DuplicateInFlightIntentException

internal class RoutingInstallmentsDuplicateInFlight(
        private val sendTransactionListener: SendTransactionListener,
        private val session: RoutingSession
) : () -> Unit {
    /**
     * Both callbacks carry session.intentId so the caller can tie this rejection to the running
     * intent. The failure goes first.
     */
    override fun invoke() {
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
