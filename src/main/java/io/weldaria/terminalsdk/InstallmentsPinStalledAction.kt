package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.InstallmentsListener

/**
 * Handles a stalled PIN flow by terminalizing the installments transaction through
 * [Terminal.terminalizeStalledInstallments].
 *
 * Used by `Terminal.handleInstallmentsPinFlow`.
 */
class InstallmentsPinStalledAction(
    private val terminal: Terminal,
    private val intentUUID: String,
    private val installmentsListener: InstallmentsListener
) : () -> Unit {
    override fun invoke() {
        // No resend or retry count is involved; the terminal closes out the stalled installments
        // transaction for this intent UUID.
        terminal.terminalizeStalledInstallments(
            intentUUID = intentUUID,
            installmentsListener = installmentsListener
        )
    }
}
