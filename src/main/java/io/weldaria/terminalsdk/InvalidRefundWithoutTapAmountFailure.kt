package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.RefundTransactionListener
import io.weldaria.terminalsdk.listeners.failures.RefundTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Deferred: nothing is reported until invoked. The range check itself belongs to the caller.
 */
internal fun invalidRefundWithoutTapAmountFailure(listener: RefundTransactionListener): () -> Unit = {
    val validationException = WeldariaException.local("Invalid payment amount. Must be between 1 and 999999999999 minor units.")
    listener.onRefundTransactionFailure(RefundTransactionFailure.GeneralFailure("Invalid payment amount. Must be between 1 and 999999999999 minor units."))
    listener.onWeldariaException(validationException)
}
