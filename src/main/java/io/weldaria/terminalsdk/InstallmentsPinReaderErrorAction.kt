package io.weldaria.terminalsdk

import io.weldaria.softpos.utils.WeldaRiaError
import io.weldaria.terminalsdk.listeners.InstallmentsListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * General reader-reported PIN-flow error. Reports the error via `onInstallmentsFailure`
 * and a generic `onWeldariaException(...)` error.
 *
 * Used by `Terminal.handleInstallmentsPinFlow`.
 */
class InstallmentsPinReaderErrorAction(
    private val installmentsListener: InstallmentsListener,
    private val error: WeldaRiaError
) : () -> Unit {
    override fun invoke() {
        // The exception is built before either callback fires, and both callbacks report the same
        // reader error.
        val weldariaException = WeldariaException.fromReaderError(error)
        // The failure carries the raw reader message, or a generic text when there is none.
        installmentsListener.onInstallmentsFailure(
            SendTransactionFailure.TransactionFailure(error.message ?: "Reader error during PIN flow")
        )
        // The exception goes out last, after the listener has already seen the failure.
        installmentsListener.onWeldariaException(weldariaException)
    }
}
