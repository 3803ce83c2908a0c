package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.RefundResponse

/**
 * Passes an intermediate refund response to the given completion callback.
 */
class IntermediateRefundResponseAction(
    private val onComplete: (RefundResponse) -> Unit,
    private val response: RefundResponse
) : () -> Unit {
    override fun invoke() {
        // The callback decides which listener is completed, so this class stays listener-agnostic.
        onComplete.invoke(response)
    }
}
