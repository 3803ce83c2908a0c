/*
 * Forwards a RefundResponse straight to the listener's onRefundTransactionCompleted, adding
 * nothing and calling no other listener method.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.RefundResponse
import io.weldaria.terminalsdk.listeners.RefundTransactionListener

internal class RefundPinRequiredCallback(
    private val listener: RefundTransactionListener,
) : (RefundResponse) -> Unit {
    override fun invoke(response: RefundResponse) {
        listener.onRefundTransactionCompleted(response)
    }
}
