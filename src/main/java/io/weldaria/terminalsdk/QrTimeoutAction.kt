/*
 * Reports a polling timeout as expired. A QrStatusResponse is built locally from fixed values
 * (null, EXPIRED, Timeout); unlike QrExpiredAction, no decline callback is made.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.QrStatusResponse
import io.weldaria.terminalsdk.listeners.QrPaymentUiListener

internal class QrTimeoutAction(
    private val qrPaymentUiListener: QrPaymentUiListener?,
) : () -> Unit {
    override fun invoke() {
        qrPaymentUiListener?.onQrPaymentStatusExpired(
            QrStatusResponse(
                null,
                "EXPIRED",
                "Timeout"
            )
        )
    }
}
