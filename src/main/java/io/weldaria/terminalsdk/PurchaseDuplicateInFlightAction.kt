/*
 * Reports a purchase request whose intent UUID is already in flight by calling its
 * SendTransactionListener twice, in fixed order. First it sends a DuplicateInFlightIntent failure
 * with a fixed message and the UUID, then a DuplicateInFlightIntentException for that UUID.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.DuplicateInFlightIntentException

internal class PurchaseDuplicateInFlightAction(
    private val listener: SendTransactionListener,
    private val intentUUID: String,
) : () -> Unit {
    override fun invoke() {
        val exception = DuplicateInFlightIntentException(intentUUID)
        listener.onSendTransactionFailure(
            SendTransactionFailure.DuplicateInFlightIntent(
                "Duplicate request for an in-flight transaction",
                intentUUID
            )
        )
        listener.onWeldariaException(exception)
    }
}
