/*
 * Reports an expired QR payment through two callbacks. Expiry is first reported through
 * onQrPaymentDeclined with the purchase details or null, then through onQrPaymentStatusExpired
 * with the status; outcome must be Outcome.Expired.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.data.usecases.PollQrStatusUseCase
import io.weldaria.terminalsdk.listeners.QrPaymentUiListener

internal class QrExpiredAction(
    private val qrPaymentUiListener: QrPaymentUiListener?,
    private val purchaseResponse: PurchaseResponse?,
    private val outcome: PollQrStatusUseCase.Outcome,
) : () -> Unit {
    override fun invoke() {
        qrPaymentUiListener?.onQrPaymentDeclined(purchaseResponse?.details)
        qrPaymentUiListener?.onQrPaymentStatusExpired((outcome as PollQrStatusUseCase.Outcome.Expired).status)
    }
}
