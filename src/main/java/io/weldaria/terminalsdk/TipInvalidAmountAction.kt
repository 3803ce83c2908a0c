/*
 * Reports an invalid tip amount to a TipTransactionListener, first as a GeneralFailure and then as
 * a local WeldariaException, both with INVALID_PAYMENT_AMOUNT_MESSAGE.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.TipTransactionListener
import io.weldaria.terminalsdk.listeners.failures.TipTransactionFailure
import io.weldaria.terminalsdk.utils.INVALID_PAYMENT_AMOUNT_MESSAGE
import io.weldaria.terminalsdk.utils.WeldariaException

internal class TipInvalidAmountAction(private val tipTransactionListener: TipTransactionListener) : () -> kotlin.Unit {
    override fun invoke() {
        // Unlike the stalled notifiers, it needs no Terminal, since the message is a shared
        // constant.
        tipTransactionListener.let {
            it.onTipTransactionFailure(TipTransactionFailure.GeneralFailure(INVALID_PAYMENT_AMOUNT_MESSAGE));
            it.onWeldariaException(WeldariaException.local(INVALID_PAYMENT_AMOUNT_MESSAGE))
        }
    }
}
