/*
 * Callable that, when invoked, passes its stored refund UUID and listener to the terminal's
 * terminalizeStalledRefund and does nothing else.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.RefundTransactionListener

internal class RefundWithoutTapStalledAction(
    private val terminal: Terminal,
    private val refundUUID: String,
    private val confirmationAwareListener: RefundTransactionListener
) : () -> Unit {
    override fun invoke() {
        terminal.terminalizeStalledRefund(refundUUID, confirmationAwareListener)
    }
}
