package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.RefundTransactionListener

/**
 * Hands a stalled refund, identified by refundUUID, to terminal.terminalizeStalledRefund with the
 * same listener.
 */
internal class RefundPinFlowStallAction(
    private val terminal: Terminal,
    private val refundUUID: String,
    private val refundTransactionListener: RefundTransactionListener,
) : () -> Unit {
    override fun invoke() {
        terminal.terminalizeStalledRefund(refundUUID, refundTransactionListener)
    }
}
