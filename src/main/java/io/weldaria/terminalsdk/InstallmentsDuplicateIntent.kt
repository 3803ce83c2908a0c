/*
 * Reports an intent whose UUID is already in flight to the installments listener, first as a
 * DuplicateInFlightIntent failure carrying that UUID and then as a
 * DuplicateInFlightIntentException.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.InstallmentsListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.DuplicateInFlightIntentException

internal class InstallmentsDuplicateIntent(
    private val installmentsListener: InstallmentsListener,
    private val intentUUID: String,
) : Function0<Unit> {
    /**
     * Duplicate-in-flight intent: a transaction with this id is already in progress.
     */
    override fun invoke() {
        val exception = DuplicateInFlightIntentException(intentUUID)
        // The failure goes out before the exception, as in the other installments handlers.
        installmentsListener.onInstallmentsFailure(
            SendTransactionFailure.DuplicateInFlightIntent("Duplicate request for an in-flight transaction", intentUUID)
        )
        installmentsListener.onWeldariaException(exception)
    }
}
