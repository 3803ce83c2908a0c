/*
 * Returns a bound reference, so invoking it calls onRefundTransactionCompleted on this listener.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.RefundResponse
import io.weldaria.terminalsdk.listeners.RefundTransactionListener

internal fun refundCompletedReference(listener: RefundTransactionListener): (RefundResponse) -> Unit = listener::onRefundTransactionCompleted
