/*
 * Passes the generated code to the listener's onQrUiPresented, and does nothing when no listener
 * is set.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.GeneratedQRCode
import io.weldaria.terminalsdk.listeners.QrPaymentUiListener

internal class QrPresentedUiAction(
    private val qrPaymentUiListener: QrPaymentUiListener?,
    private val qrCode: GeneratedQRCode,
) : () -> Unit {
    override fun invoke() {
        qrPaymentUiListener?.onQrUiPresented(qrCode)
    }
}
