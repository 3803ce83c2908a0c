/*
 * Deferred action that rejects a refund amount by reporting the fixed invalid-amount message to
 * the OpenRefundListener twice: first as a GeneralFailure, then as a local WeldariaException.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.OpenRefundListener
import io.weldaria.terminalsdk.listeners.failures.OpenRefundFailure
import io.weldaria.terminalsdk.utils.INVALID_PAYMENT_AMOUNT_MESSAGE
import io.weldaria.terminalsdk.utils.WeldariaException

internal class OpenRefundInvalidAmountAction(
    private val openRefundListener: OpenRefundListener
) : () -> Unit {
    override fun invoke() {
            val exception = WeldariaException.local(
                INVALID_PAYMENT_AMOUNT_MESSAGE
            )
            // The failure callback always fires before onWeldariaException.
            openRefundListener.onOpenRefundFailure(
                OpenRefundFailure.GeneralFailure(INVALID_PAYMENT_AMOUNT_MESSAGE)
            )
            openRefundListener.onWeldariaException(exception)
    }
}
