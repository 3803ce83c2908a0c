package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.RefundVoidListener
import io.weldaria.terminalsdk.listeners.failures.RefundTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Reports through onRefundVoidFailure using a RefundTransactionFailure; the failure comes first,
 * then the exception.
 */
internal fun invalidRefundVoidAmountFailure(listener: RefundVoidListener): () -> Unit = {
    val validationException = WeldariaException.local("Invalid payment amount. Must be between 1 and 999999999999 minor units.")
    listener.onRefundVoidFailure(RefundTransactionFailure.GeneralFailure("Invalid payment amount. Must be between 1 and 999999999999 minor units."))
    listener.onWeldariaException(validationException)
}
