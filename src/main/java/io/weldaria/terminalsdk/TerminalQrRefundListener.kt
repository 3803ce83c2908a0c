/*
 * Wraps the caller's QrRefundListener for the refund use case and forwards every callback
 * unchanged, with one added step: when a refund QR code is generated, the terminal shows the
 * refund QR UI.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.GeneratedQRCode
import io.weldaria.terminalsdk.data.dto.QrStatusResponse
import io.weldaria.terminalsdk.listeners.QrRefundListener
import io.weldaria.terminalsdk.listeners.failures.QrRefundFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class TerminalQrRefundListener(
    private val qrRefundListener: QrRefundListener,
    private val terminal: Terminal,
    private val normalizedRefundUUID: String,
) : QrRefundListener {
    override fun onQrRefundSuccess(response: QrStatusResponse) {
        qrRefundListener.onQrRefundSuccess(response)
    }

    override fun onQrRefundQrCodeGenerated(qrCode: GeneratedQRCode) {
        // The caller hears about the code before the UI opens.
        qrRefundListener.onQrRefundQrCodeGenerated(qrCode)
        // The UI gets the trimmed refundUUID and the caller's own listener, not this wrapper.
        terminal.showQrRefundPaymentUi(qrCode, normalizedRefundUUID, qrRefundListener)
    }

    override fun onQrRefundFailure(failure: QrRefundFailure) {
        qrRefundListener.onQrRefundFailure(failure)
    }

    override fun onWeldariaException(weldaRiaException: WeldariaException) {
        qrRefundListener.onWeldariaException(weldaRiaException)
    }
}
