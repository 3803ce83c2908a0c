/*
 * Adapts an OpenRefundListener to a plain function type, so a completed refund response is passed
 * straight to onOpenRefundCompleted.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.RefundResponse
import io.weldaria.terminalsdk.listeners.OpenRefundListener

internal class OpenRefundCompletedReference(private val receiver: OpenRefundListener) : (RefundResponse) -> Unit {
    override fun invoke(response: RefundResponse) = receiver.onOpenRefundCompleted(response)
}
