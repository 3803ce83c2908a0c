/*
 * Reports an invalid void amount to a SendPurchaseVoidListener when invoked. It uses the same
 * message and callback pattern as the purchase case, but goes through the void failure callback
 * instead.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendPurchaseVoidListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.INVALID_PAYMENT_AMOUNT_MESSAGE
import io.weldaria.terminalsdk.utils.WeldariaException

internal class InvalidVoidAmountAction(
    private val sendPurchaseVoidListener: SendPurchaseVoidListener,
) : () -> Unit {
    override fun invoke() {
        // Both callbacks receive the shared INVALID_PAYMENT_AMOUNT_MESSAGE text unchanged.
        val msg = INVALID_PAYMENT_AMOUNT_MESSAGE
        // The failure is reported before the exception.
        val exception = WeldariaException.local(msg)
        sendPurchaseVoidListener.onSendPurchaseVoidFailure(
            SendTransactionFailure.TransactionFailure(msg),
        )
        sendPurchaseVoidListener.onWeldariaException(exception)
    }
}
