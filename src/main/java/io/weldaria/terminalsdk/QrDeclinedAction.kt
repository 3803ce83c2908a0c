/*
 * Reports a failed QR payment in two calls. onQrPaymentDeclined gets the purchase details, or null
 * when no purchase response exists, then onQrPaymentStatusFailed gets the status; outcome must be
 * Outcome.Failed, or the cast throws.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.data.usecases.PollQrStatusUseCase
import io.weldaria.terminalsdk.listeners.QrPaymentUiListener

internal class QrDeclinedAction(
    private val qrPaymentUiListener: QrPaymentUiListener?,
    private val purchaseResponse: PurchaseResponse?,
    private val outcome: PollQrStatusUseCase.Outcome,
) : () -> Unit {
    override fun invoke() {
        qrPaymentUiListener?.onQrPaymentDeclined(purchaseResponse?.details)
        qrPaymentUiListener?.onQrPaymentStatusFailed((outcome as PollQrStatusUseCase.Outcome.Failed).status)
    }
}
