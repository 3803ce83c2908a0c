/*
 * Reports a failed send to a SendTransactionListener when invoked. A TransactionFailure goes to
 * onSendTransactionFailure, then a local WeldariaException goes to onWeldariaException.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class SendRoutingExecuteFailure(
    private val confirmationAwareListener: SendTransactionListener,
    private val message: String
) : () -> Unit {

    /**
     * One message feeds both the typed failure and the local exception.
     */
    override fun invoke() {
        val e = WeldariaException.local(message)
        confirmationAwareListener.run {
            confirmationAwareListener.onSendTransactionFailure(
                SendTransactionFailure.TransactionFailure(
                    message
                )
            )
            // Called after the typed failure, with the listener as the receiver of run.
            onWeldariaException(e)
        }
    }
}
