/*
 * Builds a deferred refund failure reporter: running the returned lambda reports the given message
 * as a general refund failure, then as a local WeldariaException.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.RefundTransactionListener
import io.weldaria.terminalsdk.listeners.failures.RefundTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal fun ensureOperationSupportedFailure(listener: RefundTransactionListener, message: String): () -> Unit = {
    val exception = WeldariaException.local(message)
    listener.onRefundTransactionFailure(RefundTransactionFailure.GeneralFailure(message))
    listener.onWeldariaException(exception)
}
