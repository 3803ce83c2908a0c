/*
 * All three methods lack default bodies, so implementers must handle the generated QR code besides
 * the final status and the typed failure.
 */
package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.GeneratedQRCode
import io.weldaria.terminalsdk.data.dto.QrStatusResponse
import io.weldaria.terminalsdk.listeners.failures.QrRefundFailure

/** Outcome of a QR refund. */
interface QrRefundListener : WeldariaExceptionCallback {
    fun onQrRefundSuccess(response: QrStatusResponse)
    fun onQrRefundQrCodeGenerated(qrCode: GeneratedQRCode)
    fun onQrRefundFailure(failure: QrRefundFailure)
}
