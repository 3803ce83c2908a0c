package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.InstallmentsListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class InstallmentsInvalidAmount(
    private val installmentsListener: InstallmentsListener,
) : Function0<Unit> {
    /**
     * Validation failure when transaction amount is outside valid range.
     */
    override fun invoke() {
        // This is the same text as the increment authorization range error, so a limit change
        // needs both updated.
        val msg = "Invalid payment amount. Must be between 1 and 999999999999 minor units."
        val exception = WeldariaException.local(msg)
        // The failure goes out before the exception.
        installmentsListener.onInstallmentsFailure(SendTransactionFailure.TransactionFailure(msg))
        installmentsListener.onWeldariaException(exception)
    }
}
