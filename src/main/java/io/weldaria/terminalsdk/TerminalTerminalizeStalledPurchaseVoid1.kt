/*
 * Reports a stalled purchase void to its listener. A TransactionFailure goes to
 * onSendPurchaseVoidFailure, then a local WeldariaException goes to onWeldariaException, and both
 * carry the terminal's stalledTransactionMessage.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendPurchaseVoidListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class TerminalTerminalizeStalledPurchaseVoid1(private val sendPurchaseVoidListener: SendPurchaseVoidListener, private val terminal: Terminal) : () -> kotlin.Unit {
    override fun invoke() {
        sendPurchaseVoidListener.let {
            // The typed failure is delivered before the exception callback on each call.
            it.onSendPurchaseVoidFailure(SendTransactionFailure.TransactionFailure(terminal.stalledTransactionMessage));
            it.onWeldariaException(WeldariaException.local(terminal.stalledTransactionMessage))
        }
    }
}
