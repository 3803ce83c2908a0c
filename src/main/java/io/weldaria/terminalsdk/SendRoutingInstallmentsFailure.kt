/*
 * Delivers a failure for an installments send to a SendTransactionListener when invoked as a
 * no-argument function; its body matches SendRoutingExecuteFailure line for line.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class SendRoutingInstallmentsFailure(
    private val confirmationAwareListener: SendTransactionListener,
    private val message: String
) : () -> Unit {

    /**
     * onSendTransactionFailure fires first, then onWeldariaException, both built from one message.
     */
    override fun invoke() {
        val e = WeldariaException.local(message)
        confirmationAwareListener.run {
            confirmationAwareListener.onSendTransactionFailure(
                SendTransactionFailure.TransactionFailure(
                    message
                )
            )
            // Resolves with the listener as the receiver of run, so it reaches the same listener
            // as the call above.
            onWeldariaException(e)
        }
    }
}
