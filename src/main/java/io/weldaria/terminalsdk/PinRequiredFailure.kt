/*
 * Builds a reporter whose message is supplied at call time. Each invocation reports that string as
 * a general refund failure, then as a local WeldariaException.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.RefundTransactionListener
import io.weldaria.terminalsdk.listeners.failures.RefundTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal fun pinRequiredFailure(listener: RefundTransactionListener): (String) -> Unit = { msg ->
    val exception = WeldariaException.local(msg)
    listener.onRefundTransactionFailure(RefundTransactionFailure.GeneralFailure(msg))
    listener.onWeldariaException(exception)
}
