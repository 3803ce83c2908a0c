/*
 * Reports a stalled refund to its RefundTransactionListener, first as a GeneralFailure and then as
 * a local WeldariaException, with the terminal's stalledTransactionMessage as the text of both.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.RefundTransactionListener
import io.weldaria.terminalsdk.listeners.failures.RefundTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class TerminalTerminalizeStalledRefund1(private val refundTransactionListener: RefundTransactionListener, private val terminal: Terminal) : () -> kotlin.Unit {
    override fun invoke() {
        // Both callbacks run in this order on every invocation, and neither is skipped.
        refundTransactionListener.let {
            it.onRefundTransactionFailure(RefundTransactionFailure.GeneralFailure(terminal.stalledTransactionMessage));
            it.onWeldariaException(WeldariaException.local(terminal.stalledTransactionMessage))
        }
    }
}
