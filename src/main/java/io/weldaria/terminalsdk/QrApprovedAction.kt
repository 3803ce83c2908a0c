/*
 * Delivers a completed QR payment to the optional UI listener, which may be null and then receives
 * nothing. onQrPaymentApproved gets the purchase details only if a purchase response exists, then
 * onQrPaymentStatusCompleted is called either way.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.data.usecases.PollQrStatusUseCase
import io.weldaria.terminalsdk.listeners.QrPaymentUiListener

internal class QrApprovedAction(
    private val purchaseResponse: PurchaseResponse?,
    private val qrPaymentUiListener: QrPaymentUiListener?,
    private val outcome: PollQrStatusUseCase.Outcome,
) : () -> Unit {
    override fun invoke() {
        if (purchaseResponse != null) {
            qrPaymentUiListener?.onQrPaymentApproved(purchaseResponse.details)
        }
        // The cast throws ClassCastException unless outcome is Outcome.Completed.
        qrPaymentUiListener?.onQrPaymentStatusCompleted((outcome as PollQrStatusUseCase.Outcome.Completed).status)
    }
}
