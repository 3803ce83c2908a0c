/*
 * Reports a stalled installments transaction to its non-null listener. It sends a
 * SendTransactionFailure.TransactionFailure, then a local WeldariaException, both built from
 * terminal.stalledTransactionMessage.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.InstallmentsListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class TerminalizeStalledInstallmentsAction(
    private val installmentsListener: InstallmentsListener,
    private val terminal: Terminal,
) : () -> Unit {
    override fun invoke() {
        val exception = WeldariaException.local(terminal.stalledTransactionMessage)
        // Installments failures are typed as SendTransactionFailure, the same type family the
        // duplicate-purchase path uses, so handlers must accept that type.
        installmentsListener.onInstallmentsFailure(
            SendTransactionFailure.TransactionFailure(
                terminal.stalledTransactionMessage
            )
        )
        installmentsListener.onWeldariaException(exception)
    }
}
