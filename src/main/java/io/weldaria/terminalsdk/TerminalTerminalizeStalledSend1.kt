/*
 * Reports a stalled send to a SendTransactionListener. A TransactionFailure goes through
 * onSendTransactionFailure first, then a local WeldariaException follows, both built from the
 * terminal's stalledTransactionMessage.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class TerminalTerminalizeStalledSend1(private val sendTransactionListener: SendTransactionListener, private val terminal: Terminal) : () -> kotlin.Unit {
    override fun invoke() {
        sendTransactionListener.let {
            // The message is read from terminal at call time, not captured at construction.
            it.onSendTransactionFailure(SendTransactionFailure.TransactionFailure(terminal.stalledTransactionMessage));
            it.onWeldariaException(WeldariaException.local(terminal.stalledTransactionMessage))
        }
    }
}
