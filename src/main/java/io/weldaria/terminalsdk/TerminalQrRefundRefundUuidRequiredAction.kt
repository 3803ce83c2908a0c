/*
 * Reports a blank refundUUID to a QR refund listener; runQrRefund runs it on the main thread, and
 * only after the intentUUID check has passed.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.QrRefundListener
import io.weldaria.terminalsdk.listeners.failures.QrRefundFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class TerminalQrRefundRefundUuidRequiredAction(
    private val qrRefundListener: QrRefundListener,
) : () -> Unit {
    override fun invoke() {
        val msg = "refundUUID is required."
        qrRefundListener.onQrRefundFailure(QrRefundFailure.GeneralFailure(msg))
        qrRefundListener.onWeldariaException(WeldariaException.local(msg))
    }
}
