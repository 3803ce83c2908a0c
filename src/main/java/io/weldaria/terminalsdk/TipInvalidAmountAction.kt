package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.TipTransactionListener
import io.weldaria.terminalsdk.listeners.failures.TipTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class TipInvalidAmountAction(private val tipTransactionListener: TipTransactionListener) : () -> kotlin.Unit {
    override fun invoke() {
        tipTransactionListener.let {
            // Rejection for an out-of-range tip amount. The text gives the accepted range in minor
            // units, so 12.50 is passed as 1250.
            it.onTipTransactionFailure(TipTransactionFailure.GeneralFailure("Invalid payment amount. Must be between 1 and 999999999999 minor units."));
            it.onWeldariaException(WeldariaException.local("Invalid payment amount. Must be between 1 and 999999999999 minor units."))
        }
    }
}
