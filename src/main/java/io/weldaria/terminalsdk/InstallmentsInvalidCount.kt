package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.InstallmentsListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class InstallmentsInvalidCount(
    private val installmentsListener: InstallmentsListener,
) : Function0<Unit> {
    /**
     * Validation failure when number_of_installments is not greater than 0.
     */
    override fun invoke() {
        // Zero and negative counts land here. The failure goes out before the exception.
        val msg = "number_of_installments must be greater than 0"
        val exception = WeldariaException.local(msg)
        installmentsListener.onInstallmentsFailure(SendTransactionFailure.TransactionFailure(msg))
        installmentsListener.onWeldariaException(exception)
    }
}
