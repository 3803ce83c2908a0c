/*
 * Reports that the terminal is not ready to a send-transaction listener as a no-argument action,
 * using a fixed literal rather than a shared constant.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class TerminalPurchaseWithTokenizationNotReadyAction(
    private val sendTransactionListener: SendTransactionListener,
) : () -> Unit {
    override fun invoke() {
        // The failure is reported before the exception, both with the same fixed text.
        sendTransactionListener.onSendTransactionFailure(
            SendTransactionFailure.TransactionFailure("Terminal not ready"),
        )
        // To change the wording, edit both literals, or the two callbacks will disagree.
        sendTransactionListener.onWeldariaException(
            WeldariaException.local("Terminal not ready"),
        )
    }
}
