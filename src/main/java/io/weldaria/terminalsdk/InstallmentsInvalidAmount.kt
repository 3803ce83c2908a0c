package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.InstallmentsListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.INVALID_PAYMENT_AMOUNT_MESSAGE
import io.weldaria.terminalsdk.utils.WeldariaException

internal class InstallmentsInvalidAmount(
    private val installmentsListener: InstallmentsListener,
) : Function0<Unit> {
    /**
     * Validation failure when transaction amount is outside valid range.
     */
    override fun invoke() {
        val msg = INVALID_PAYMENT_AMOUNT_MESSAGE
        val exception = WeldariaException.local(msg)
        // The failure goes out before the exception.
        installmentsListener.onInstallmentsFailure(SendTransactionFailure.TransactionFailure(msg))
        installmentsListener.onWeldariaException(exception)
    }
}
