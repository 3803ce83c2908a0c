package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.RefundResponse
import io.weldaria.terminalsdk.listeners.OpenRefundListener

/**
 * receiver is cast on every call, so a non-OpenRefundListener throws ClassCastException.
 */
internal class OpenRefundCompletedReference(private val receiver: Any) : (RefundResponse) -> Unit {
    override fun invoke(p1: RefundResponse) = (receiver as OpenRefundListener).onOpenRefundCompleted(p1)
}
