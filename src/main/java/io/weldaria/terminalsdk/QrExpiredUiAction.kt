/*
 * Tells the QR listener, if one is set, that payment expired, using a fixed EXPIRED status and
 * countdown-timeout message.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.QrStatusResponse
import io.weldaria.terminalsdk.listeners.QrPaymentUiListener

internal class QrExpiredUiAction(
    private val qrPaymentUiListener: QrPaymentUiListener?,
) : () -> Unit {
    override fun invoke() {
        qrPaymentUiListener?.onQrPaymentStatusExpired(
            QrStatusResponse(statusRaw = "EXPIRED", message = "Countdown timeout")
        )
    }
}
