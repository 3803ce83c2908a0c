/*
 * Wraps a caller's QrVoidListener and forwards every callback unchanged; when a void QR code is
 * generated, it also asks the terminal to show the void QR UI for the normalized intent id.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.GeneratedQRCode
import io.weldaria.terminalsdk.data.dto.QrStatusResponse
import io.weldaria.terminalsdk.listeners.QrVoidListener
import io.weldaria.terminalsdk.listeners.failures.QrVoidFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class TerminalQrVoidListener(
    private val qrVoidListener: QrVoidListener,
    private val terminal: Terminal,
    private val normalizedIntentId: String,
) : QrVoidListener {
    override fun onQrVoidSuccess(response: QrStatusResponse) {
        qrVoidListener.onQrVoidSuccess(response)
    }

    override fun onQrVoidQrCodeGenerated(qrCode: GeneratedQRCode) {
        // Forwarding comes first, so the caller sees the code before the UI is shown.
        qrVoidListener.onQrVoidQrCodeGenerated(qrCode)
        // Only the code and the intent id go to the UI; no listener is passed along.
        terminal.showQrVoidPaymentUi(qrCode, normalizedIntentId)
    }

    override fun onQrVoidFailure(failure: QrVoidFailure) {
        qrVoidListener.onQrVoidFailure(failure)
    }

    override fun onWeldariaException(weldaRiaException: WeldariaException) {
        qrVoidListener.onWeldariaException(weldaRiaException)
    }
}
