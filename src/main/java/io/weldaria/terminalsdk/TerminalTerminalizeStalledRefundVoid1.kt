/*
 * Tells a RefundVoidListener about a stalled refund void. The typed callback gets a
 * RefundTransactionFailure.GeneralFailure, then a local WeldariaException follows, both with
 * stalledTransactionMessage.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.RefundVoidListener
import io.weldaria.terminalsdk.listeners.failures.RefundTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class TerminalTerminalizeStalledRefundVoid1(private val refundVoidListener: RefundVoidListener, private val terminal: Terminal) : () -> kotlin.Unit {
    override fun invoke() {
        // The message is read from terminal when invoke runs.
        refundVoidListener.let {
            it.onRefundVoidFailure(RefundTransactionFailure.GeneralFailure(terminal.stalledTransactionMessage));
            it.onWeldariaException(WeldariaException.local(terminal.stalledTransactionMessage))
        }
    }
}
