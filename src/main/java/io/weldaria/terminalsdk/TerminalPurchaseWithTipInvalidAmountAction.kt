/*
 * Reports an invalid payment amount to a purchase-with-tip listener as a no-argument action: first
 * as a transaction failure, then as a local WeldariaException.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendPurchaseWithTipListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.INVALID_PAYMENT_AMOUNT_MESSAGE
import io.weldaria.terminalsdk.utils.WeldariaException

internal class TerminalPurchaseWithTipInvalidAmountAction(
    private val sendPurchaseWithTipListener: SendPurchaseWithTipListener,
) : () -> Unit {
    override fun invoke() {
        // The message is a shared constant, so its wording is set outside this class.
        val msg = INVALID_PAYMENT_AMOUNT_MESSAGE
        // Both callbacks get the same text.
        sendPurchaseWithTipListener.onSendTransactionFailure(
            SendTransactionFailure.TransactionFailure(msg),
        )
        sendPurchaseWithTipListener.onWeldariaException(
            WeldariaException.local(msg),
        )
    }
}
