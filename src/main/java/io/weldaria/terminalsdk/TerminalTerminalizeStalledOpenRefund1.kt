package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.OpenRefundListener
import io.weldaria.terminalsdk.listeners.failures.OpenRefundFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Reports a stalled open refund twice: first as a typed GeneralFailure, then as a local
 * WeldariaException, both with the terminal's stalled message.
 */
internal class TerminalTerminalizeStalledOpenRefund1(private val openRefundListener: OpenRefundListener, private val terminal: Terminal) : () -> kotlin.Unit {
    override fun invoke() {
        openRefundListener.let {
            it.onOpenRefundFailure(OpenRefundFailure.GeneralFailure(terminal.stalledTransactionMessage));
            it.onWeldariaException(WeldariaException.local(terminal.stalledTransactionMessage))
        }
    }
}
