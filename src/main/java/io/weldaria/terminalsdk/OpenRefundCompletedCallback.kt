package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.RefundResponse
import io.weldaria.terminalsdk.listeners.OpenRefundListener

/**
 * Wraps [OpenRefundListener.onOpenRefundCompleted] into the refund-response callback
 * accepted by `Terminal.buildIntermediateRefundResponseHandler`.
 *
 * Used by `Terminal.handleOpenRefundPinFlow`.
 */
class OpenRefundCompletedCallback(
    private val openRefundListener: OpenRefundListener
) : (RefundResponse) -> Unit {
    override fun invoke(response: RefundResponse) {
        // This lets the shared refund-response handler complete an open refund without depending
        // on OpenRefundListener directly.
        openRefundListener.onOpenRefundCompleted(response)
    }
}
