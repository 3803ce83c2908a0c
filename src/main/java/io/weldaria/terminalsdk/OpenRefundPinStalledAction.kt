package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.OpenRefundListener

/**
 * Handles a stalled PIN flow by terminalizing the open refund through
 * [Terminal.terminalizeStalledOpenRefund].
 *
 * Used by `Terminal.handleOpenRefundPinFlow`.
 */
class OpenRefundPinStalledAction(
    private val terminal: Terminal,
    private val intentUUID: String,
    private val openRefundListener: OpenRefundListener
) : () -> Unit {
    override fun invoke() {
        // No resend or retry count is involved; the stalled open refund is closed out for this
        // intent UUID.
        terminal.terminalizeStalledOpenRefund(
            intentUUID = intentUUID,
            openRefundListener = openRefundListener
        )
    }
}
