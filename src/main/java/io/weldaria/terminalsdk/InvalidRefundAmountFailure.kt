package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.RefundTransactionListener
import io.weldaria.terminalsdk.listeners.failures.RefundTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Nothing is reported until the caller invokes the returned lambda; the failure is reported first,
 * then the exception.
 */
internal fun invalidRefundAmountFailure(listener: RefundTransactionListener): () -> Unit = {
    val validationException = WeldariaException.local("Invalid payment amount. Must be between 1 and 999999999999 minor units.")
    listener.onRefundTransactionFailure(RefundTransactionFailure.GeneralFailure("Invalid payment amount. Must be between 1 and 999999999999 minor units."))
    listener.onWeldariaException(validationException)
}
