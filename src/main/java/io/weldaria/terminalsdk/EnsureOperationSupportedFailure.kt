package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.WeldariaExceptionCallback
import io.weldaria.terminalsdk.listeners.RefundTransactionListener
import io.weldaria.terminalsdk.listeners.failures.RefundTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * The listener must be a RefundTransactionListener; otherwise the cast throws ClassCastException
 * before onWeldariaException runs.
 */
internal fun ensureOperationSupportedFailure(listener: WeldariaExceptionCallback, message: String): () -> Unit = {
    val exception = WeldariaException.local(message)
    (listener as RefundTransactionListener).onRefundTransactionFailure(RefundTransactionFailure.GeneralFailure(message))
    listener.onWeldariaException(exception)
}
