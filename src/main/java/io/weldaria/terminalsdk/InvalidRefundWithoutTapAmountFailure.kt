/*
 * Builds a deferred reporter for an invalid amount on a refund without tap. It reports exactly as
 * invalidRefundAmountFailure does: a GeneralFailure first, then a local WeldariaException, both
 * with INVALID_PAYMENT_AMOUNT_MESSAGE.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.RefundTransactionListener
import io.weldaria.terminalsdk.listeners.failures.RefundTransactionFailure
import io.weldaria.terminalsdk.utils.INVALID_PAYMENT_AMOUNT_MESSAGE
import io.weldaria.terminalsdk.utils.WeldariaException

internal fun invalidRefundWithoutTapAmountFailure(listener: RefundTransactionListener): () -> Unit = {
    val validationException = WeldariaException.local(INVALID_PAYMENT_AMOUNT_MESSAGE)
    listener.onRefundTransactionFailure(RefundTransactionFailure.GeneralFailure(INVALID_PAYMENT_AMOUNT_MESSAGE))
    listener.onWeldariaException(validationException)
}
