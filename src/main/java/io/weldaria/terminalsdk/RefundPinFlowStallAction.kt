package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.RefundTransactionListener

/**
 * Hands a stalled refund, identified by refundRRN, to terminal.terminalizeStalledRefund with the
 * same listener.
 */
internal class RefundPinFlowStallAction(
    private val terminal: Terminal,
    private val refundRRN: String,
    private val refundTransactionListener: RefundTransactionListener,
) : () -> Unit {
    override fun invoke() {
        terminal.terminalizeStalledRefund(refundRRN, refundTransactionListener)
    }
}
