/*
 * Status callbacks (updated, expired, completed, failed) carry the backend's QrStatusResponse. The
 * outcome callbacks carry IntentDetails, which may be null only on a decline, or a plain message
 * on failure. A host overrides just the events it reacts to.
 */
package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.GeneratedQRCode
import io.weldaria.terminalsdk.data.dto.IntentDetails
import io.weldaria.terminalsdk.data.dto.QrStatusResponse

/** Events of a QR payment shown by the SDK's screen; every callback is optional. */
interface QrPaymentUiListener : WeldariaExceptionCallback {
    fun onQrUiPresented(qrCode: GeneratedQRCode) {}
    fun onQrPaymentStatusUpdated(status: QrStatusResponse) {}
    fun onQrPaymentStatusExpired(status: QrStatusResponse) {}
    fun onQrPaymentStatusCompleted(status: QrStatusResponse) {}
    fun onQrPaymentStatusFailed(status: QrStatusResponse) {}
    fun onQrPaymentApproved(intent: IntentDetails) {}
    fun onQrPaymentDeclined(intent: IntentDetails?) {}
    fun onQrPaymentFailure(message: String) {}
    fun onUiClosed() {}
}
