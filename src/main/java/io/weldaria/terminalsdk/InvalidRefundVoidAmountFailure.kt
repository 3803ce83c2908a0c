/*
 * Builds a deferred reporter for an invalid refund-void amount. Each run of the lambda calls
 * onRefundVoidFailure with a GeneralFailure, then onWeldariaException, both using
 * INVALID_PAYMENT_AMOUNT_MESSAGE.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.RefundVoidListener
import io.weldaria.terminalsdk.listeners.failures.RefundTransactionFailure
import io.weldaria.terminalsdk.utils.INVALID_PAYMENT_AMOUNT_MESSAGE
import io.weldaria.terminalsdk.utils.WeldariaException

internal fun invalidRefundVoidAmountFailure(listener: RefundVoidListener): () -> Unit = {
    val validationException = WeldariaException.local(INVALID_PAYMENT_AMOUNT_MESSAGE)
    listener.onRefundVoidFailure(RefundTransactionFailure.GeneralFailure(INVALID_PAYMENT_AMOUNT_MESSAGE))
    listener.onWeldariaException(validationException)
}
