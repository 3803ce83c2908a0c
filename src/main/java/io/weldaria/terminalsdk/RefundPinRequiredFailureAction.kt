package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.RefundTransactionListener
import io.weldaria.terminalsdk.listeners.failures.RefundTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class RefundPinRequiredFailureAction(
    private val refundTransactionListener: RefundTransactionListener,
) : (String) -> Unit {
    /**
     * The same message goes to both callbacks, the failure first, then a local WeldariaException.
     */
    override fun invoke(message: String) {
        refundTransactionListener.onRefundTransactionFailure(RefundTransactionFailure.GeneralFailure(message))
        refundTransactionListener.onWeldariaException(WeldariaException.local(message))
    }
}
