/*
 * Builds a deferred reporter for an invalid refund amount. Nothing is reported until the lambda
 * runs, and each run calls onRefundTransactionFailure before onWeldariaException, both carrying
 * INVALID_PAYMENT_AMOUNT_MESSAGE.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.RefundTransactionListener
import io.weldaria.terminalsdk.listeners.failures.RefundTransactionFailure
import io.weldaria.terminalsdk.utils.INVALID_PAYMENT_AMOUNT_MESSAGE
import io.weldaria.terminalsdk.utils.WeldariaException

internal fun invalidRefundAmountFailure(listener: RefundTransactionListener): () -> Unit = {
    val validationException = WeldariaException.local(INVALID_PAYMENT_AMOUNT_MESSAGE)
    listener.onRefundTransactionFailure(RefundTransactionFailure.GeneralFailure(INVALID_PAYMENT_AMOUNT_MESSAGE))
    listener.onWeldariaException(validationException)
}
