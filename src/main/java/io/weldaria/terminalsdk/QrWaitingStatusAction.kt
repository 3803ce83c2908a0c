/*
 * Sends the UI listener a locally built QrStatusResponse with WAITING_FOR_STATUS through
 * onQrPaymentStatusUpdated. QrCheckEventListener dispatches it on WaitingForStatus events.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.QrStatusResponse
import io.weldaria.terminalsdk.listeners.QrPaymentUiListener

internal class QrWaitingStatusAction(
    private val qrPaymentUiListener: QrPaymentUiListener?,
) : () -> Unit {
    override fun invoke() {
        qrPaymentUiListener?.onQrPaymentStatusUpdated(
            QrStatusResponse(
                null,
                "WAITING_FOR_STATUS",
                "Waiting for payment status"
            )
        )
    }
}
